/*
 * Holds one camera state at a point in time, with position, angles, roll, field of view, an easing
 * and an interpolation mode, plus a codec where only time and pos are required. Each with method
 * returns a changed copy that passes through the same checks as the canonical constructor.
 */
package net.lannetra.coolcatcanvas.api.cutscene;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.coolcatcanvas.api.utils.Easings;
import net.minecraft.world.phys.Vec3;

public record CameraKeyframe(float time, Vec3 position, float yaw, float pitch,
                             float roll, float fov, Easing easing, Interpolation interpolation) {
    /**
     * The position is read and written under the key pos; missing angles and fov default to 0,
     * easing to LINEAR and interpolation to SMOOTH.
     */
    public static final Codec<CameraKeyframe> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.FLOAT.fieldOf("time").forGetter(CameraKeyframe::time),
            Vec3.CODEC.fieldOf("pos").forGetter(CameraKeyframe::position),
            Codec.FLOAT.optionalFieldOf("yaw", 0f).forGetter(CameraKeyframe::yaw),
            Codec.FLOAT.optionalFieldOf("pitch", 0f).forGetter(CameraKeyframe::pitch),
            Codec.FLOAT.optionalFieldOf("roll", 0f).forGetter(CameraKeyframe::roll),
            Codec.FLOAT.optionalFieldOf("fov", 0f).forGetter(CameraKeyframe::fov),
            Easings.CODEC.optionalFieldOf("easing", Easing.LINEAR).forGetter(CameraKeyframe::easing),
            Interpolation.CODEC.optionalFieldOf("interpolation", Interpolation.SMOOTH).forGetter(CameraKeyframe::interpolation)
    ).apply(instance, CameraKeyframe::new));

    /**
     * Both checks are negated so that NaN fails them too: time must be 0 or more, and fov must lie
     * from 0 up to but not including 180. Because every with method calls this constructor,
     * withTime(-1) and withFov(180) throw as well.
     */
    public CameraKeyframe {
        if (!(time >= 0f)) throw new IllegalArgumentException("A keyframe's time can't be negative: " + time);
        if (!(fov >= 0f && !(fov >= 180f))) throw new IllegalArgumentException("Field of view must be 0 (the player's) or under 180: " + fov);
    }

    /**
     * Uses roll 0, fov 0, linear easing and smooth interpolation, the same values the codec falls
     * back to.
     */
    public CameraKeyframe(float time, Vec3 position, float yaw, float pitch) {
        this(time, position, yaw, pitch, 0f, 0f, Easing.LINEAR, Interpolation.SMOOTH);
    }

    public CameraKeyframe withTime(float time) {
        return new CameraKeyframe(time, position, yaw, pitch, roll, fov, easing, interpolation);
    }

    public CameraKeyframe withRoll(float roll) {
        return new CameraKeyframe(time, position, yaw, pitch, roll, fov, easing, interpolation);
    }

    public CameraKeyframe withFov(float fov) {
        return new CameraKeyframe(time, position, yaw, pitch, roll, fov, easing, interpolation);
    }

    public CameraKeyframe withEasing(Easing easing) {
        return new CameraKeyframe(time, position, yaw, pitch, roll, fov, easing, interpolation);
    }

    public CameraKeyframe withInterpolation(Interpolation interpolation) {
        return new CameraKeyframe(time, position, yaw, pitch, roll, fov, easing, interpolation);
    }
}
