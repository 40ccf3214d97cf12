package net.lannetra.coolcatcanvas.internal.integration.sharedpose;

import com.zigythebird.playeranim.accessors.IAnimatedAvatar;
import com.zigythebird.playeranim.accessors.IAvatarAnimationState;
import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashSet;
import java.util.Set;

import net.lannetra.coolcatcanvas.api.client.armature.vanilla.AnimationOverlap;
import net.minecraft.world.entity.LivingEntity;

/**
 * Skips a limb's vanilla draw if a Player Animation Library animation drives it.
 *
 * <p>Each bone is probed with a sentinel transform; a bone the animation touches
 * comes back with a transform that differs from the sentinel.
 */
public final class PlayerPoseOverlap implements AnimationOverlap {
    public static final String MOD_ID = "player_animation_library";

    private static final float UNSET = 123456;

    private static final String[][] BONES = {
            {"head", "head"},
            {"torso", "body"},
            {"right_arm", "right_arm"},
            {"left_arm", "left_arm"},
            {"right_leg", "right_leg"},
            {"left_leg", "left_leg"}
    };

    @Override
    public Set<String> overlappingParts(LivingEntity state) {
        AvatarAnimManager manager = manager(state);
        if (manager == null || !manager.isActive()) {
            return Set.of();
        }
        Set<String> out = new HashSet<>();
        for (String[] bone : BONES) {
            var pose = new PlayerAnimBone(bone[0]);
            pose.position.set(UNSET);
            pose.rotation.set(UNSET);
            pose.scale.set(UNSET);
            manager.get3DTransform(pose);
            if (changed(pose)) {
                out.add(bone[1]);
            }
        }
        return out;
    }

    @Override
    public boolean isAnimating(LivingEntity entity) {
        return entity instanceof IAnimatedAvatar iaa
                && iaa.playerAnimLib$getAnimManager() != null && iaa.playerAnimLib$getAnimManager().isActive();
    }

    @Override
    public boolean skipsDraw(LivingEntity state) {
        return state instanceof IAvatarAnimationState aas && aas.playerAnimLib$isFirstPersonPass();
    }

    private static AvatarAnimManager manager(LivingEntity state) {
        return state instanceof IAvatarAnimationState iaas ? iaas.playerAnimLib$getAnimManager() : null;
    }

    private static boolean changed(PlayerAnimBone pose) {
        return pose.position.x != UNSET || pose.position.y != UNSET || pose.position.z != UNSET
                || pose.rotation.x != UNSET || pose.rotation.y != UNSET || pose.rotation.z != UNSET
                || pose.scale.x != UNSET || pose.scale.y != UNSET || pose.scale.z != UNSET;
    }
}
