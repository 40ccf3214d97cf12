// Stand-in for the game's AbstractClientPlayer (net.minecraft.client.player): a player on the client.
package net.minecraft.client.player;

import com.zigythebird.playeranim.accessors.IAnimatedAvatar;
import com.zigythebird.playeranim.accessors.IAvatarAnimationState;
import com.zigythebird.playeranim.animation.AvatarAnimManager;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player implements IAnimatedAvatar, IAvatarAnimationState {
    /** PlayerAnimationLib's animations on this player (its avatar mixins). */
    private final AvatarAnimManager animManager = new AvatarAnimManager();

    protected AbstractClientPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    @Override
    public AvatarAnimManager playerAnimLib$getAnimManager() {
        return animManager;
    }

    /** Whether the player is being drawn for the first-person hands; the stand-in draws players in the world only. */
    @Override
    public boolean playerAnimLib$isFirstPersonPass() {
        return false;
    }
}
