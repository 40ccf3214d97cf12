package net.lannetra.coolcatcanvas.api.cutscene;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * How the segment from the previous keyframe <em>into</em> a keyframe is
 * played, the same direction a {@link CameraKeyframe#easing easing} applies to.
 */
public enum Interpolation implements StringRepresentable {

    /** Straight interpolation, driven by the keyframe's {@link CameraKeyframe#easing easing}. */
    LINEAR("linear"),

    /**
     * Plays the segment with the keyframe's {@link CameraKeyframe#easing easing}
     * along a spline whose tangents come from the neighbouring keyframes.
     */
    SMOOTH("smooth"),

    /** Jumps into this keyframe: there is no segment. */
    CUT("cut");

    /**
     * Reads and writes the lowercase names. The first keyframe's value is never read when
     * sampling, since no segment leads into it.
     */
    public static final Codec<Interpolation> CODEC = StringRepresentable.fromEnum(Interpolation::values);

    private final String name;

    Interpolation(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
