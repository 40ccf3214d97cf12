// Stand-in for PlayerAnimationLib's IAvatarAnimationState (com.zigythebird.playeranim.accessors): an avatar's
// animations as the renderer sees them.
package com.zigythebird.playeranim.accessors;

import com.zigythebird.playeranim.animation.AvatarAnimManager;

public interface IAvatarAnimationState {
    AvatarAnimManager playerAnimLib$getAnimManager();

    boolean playerAnimLib$isFirstPersonPass();
}
