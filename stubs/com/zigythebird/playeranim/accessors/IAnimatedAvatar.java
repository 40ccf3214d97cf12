// Stand-in for PlayerAnimationLib's IAnimatedAvatar (com.zigythebird.playeranim.accessors): an avatar's animations.
package com.zigythebird.playeranim.accessors;

import com.zigythebird.playeranim.animation.AvatarAnimManager;

public interface IAnimatedAvatar {
    AvatarAnimManager playerAnimLib$getAnimManager();
}
