/*
 * Holds a camera position, angles in degrees, roll and field of view, and derives new poses by
 * moving into another frame, blending toward another pose or turning toward a target.
 */
package net.lannetra.coolcatcanvas.api.cutscene;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public record CameraPose(Vec3 position, float yaw, float pitch, float roll, float fov) {
    public Vec3 forward() {
        return Vec3.directionFromRotation(pitch, yaw);
    }

    /**
     * With no rotation only the offset is added; otherwise the position is turned about the
     * vertical axis first and originYaw is added to yaw.
     */
    public CameraPose transformed(Vec3 origin, float originYaw) {
        if (originYaw == 0f) return origin.equals(Vec3.ZERO) ? this : new CameraPose(position.add(origin), yaw, pitch, roll, fov);
        return new CameraPose(rotate(position, originYaw).add(origin), yaw + originYaw, pitch, roll, fov);
    }

    /**
     * Yaw and roll take the shorter way round: from 350 to 10 at t 0.5 the change wraps to 20,
     * giving 360.
     */
    public CameraPose lerp(CameraPose to, float t) {
        if (t <= 0f) return this;
        if (t >= 1f) return to;
        return new CameraPose(
                position.lerp(to.position, t),
                yaw + Mth.wrapDegrees(to.yaw - yaw) * t,
                Mth.lerp(t, pitch, to.pitch),
                roll + Mth.wrapDegrees(to.roll - roll) * t,
                Mth.lerp(t, fov, to.fov)
        );
    }

    /**
     * A target within 1.0E-4 of the position changes nothing; otherwise the facing angles are
     * blended in by weight, so a target along +z gives yaw 0 and one above gives negative pitch.
     */
    public CameraPose lookingAt(Vec3 target, float weight) {
        if (weight <= 0f) return this;
        Vec3 delta = target.subtract(position);
        double flat = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        if (flat < 1.0E-4 && Math.abs(delta.y) < 1.0E-4) return this;
        float lookYaw = (float) (Mth.atan2(delta.z, delta.x) * (180f / Mth.PI)) - 90f;
        float lookPitch = (float) -(Mth.atan2(delta.y, flat) * (180f / Mth.PI));
        return new CameraPose(
                position,
                yaw + Mth.wrapDegrees(lookYaw - yaw) * weight,
                Mth.lerp(weight, pitch, lookPitch),
                roll,
                fov
        );
    }

    /**
     * Leaves y alone; at 90 degrees 1,0,0 maps to about 0,0,1.
     */
    public static Vec3 rotate(Vec3 point, float yaw) {
        float radians = yaw * Mth.DEG_TO_RAD;
        float sin = Mth.sin(radians);
        float cos = Mth.cos(radians);
        return new Vec3(point.x * cos - point.z * sin, point.y, point.x * sin + point.z * cos);
    }
}
