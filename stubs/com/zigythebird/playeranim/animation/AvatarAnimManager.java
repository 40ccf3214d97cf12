// Stand-in for PlayerAnimationLib's AvatarAnimManager (com.zigythebird.playeranim.animation): the animations playing
// on one avatar, as the bone transforms they drive.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashMap;
import java.util.Map;

import org.joml.Vector3f;

public class AvatarAnimManager {
    private final Map<String, Vector3f> rotations = new HashMap<>();

    /** Drives the named bone's rotation, as a playing animation would. */
    public void setRotation(String bone, Vector3f rotation) {
        rotations.put(bone, rotation);
    }

    public void stop() {
        rotations.clear();
    }

    public boolean isActive() {
        return !rotations.isEmpty();
    }

    /** Writes the driven transform into the bone; bones no animation drives are left as given. */
    public void get3DTransform(PlayerAnimBone bone) {
        Vector3f rotation = rotations.get(bone.getName());
        if (rotation == null) return;
        bone.position.zero();
        bone.rotation.set(rotation);
        bone.scale.set(1.0F);
    }
}
