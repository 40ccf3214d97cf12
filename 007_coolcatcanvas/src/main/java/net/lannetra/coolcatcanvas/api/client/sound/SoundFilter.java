package net.lannetra.coolcatcanvas.api.client.sound;

import net.minecraft.util.Mth;

/**
 * A client sound filter: a gain, a high-frequency gain, a distortion amount and a reverb amount, each clamped to
 * {@code [0, 1]}.
 * <p>
 * Gains are linear multipliers; {@code 1} leaves the sound untouched and {@code 0} silences it. Use
 * {@link #then(SoundFilter)} to combine filters.
 */
public record SoundFilter(float gain, float gainHF, float distortion, float reverb) {

    /**
     * The identity filter: every sound plays untouched.
     */
    public static final SoundFilter NONE = new SoundFilter(1.0f, 1.0f, 0.0f, 0.0f);

    /**
     * Every construction path passes through here, including then, lerp and the factories. This
     * keeps all channels in [0, 1], and out-of-range values are clipped silently, so gain 1.5
     * becomes 1.
     */
    public SoundFilter {
        gain = Mth.clamp(gain, 0.0f, 1.0f);
        gainHF = Mth.clamp(gainHF, 0.0f, 1.0f);
        distortion = Mth.clamp(distortion, 0.0f, 1.0f);
        reverb = Mth.clamp(reverb, 0.0f, 1.0f);
    }

    /** Filter without reverb. */
    public SoundFilter(float gain, float gainHF, float distortion) {
        this(gain, gainHF, distortion, 0.0f);
    }

    /** Filter without distortion and reverb: the {@code (gain, gainHF)} form. */
    public SoundFilter(float gain, float gainHF) {
        this(gain, gainHF, 0.0f, 0.0f);
    }

    /**
     * A "far away / behind a wall" filter.
     * <p>
     * Plays the sound <em>quieter</em> and <em>duller</em>, with most of the treble rolled off.
     *
     * @param intensity {@code 0} leaves the sound untouched, {@code 1} applies the strongest muffle. Fractional values
     *                  interpolate the gain and high-frequency gain between the two extremes.
     */
    public static SoundFilter muffled(float intensity) {
        // Clamping the intensity keeps both gains on the same curve. Without it, intensity 2 would
        // give gain 0.5 while gainHF clipped to 0.
        intensity = Mth.clamp(intensity, 0.0f, 1.0f);
        // Intensity 1 gives gain 0.75 and gainHF 0.05. Intensity 0.5 gives 0.875 and 0.525.
        return new SoundFilter(1.0f - 0.25f * intensity, 1.0f - 0.95f * intensity);
    }

    /**
     * A simple volume effect: plays the sound {@code gain} times its original loudness, with no distortion.
     */
    public static SoundFilter quieter(float gain) {
        // Because of clamping, a gain above 1 becomes 1, so this can only lower the volume.
        return new SoundFilter(gain, 1.0f);
    }

    /**
     * A distortion effect with no volume change, driven by {@code intensity}.
     */
    public static SoundFilter distorted(float intensity) {
        return new SoundFilter(1.0f, 1.0f, intensity, 0.0f);
    }

    /**
     * A reverb effect with no volume change, driven by {@code intensity}.
     */
    public static SoundFilter echoing(float intensity) {
        return new SoundFilter(1.0f, 1.0f, 0.0f, intensity);
    }

    /**
     * Returns a copy with the {@link #distortion} channel replaced.
     */
    public SoundFilter withDistortion(float distortion) {
        return new SoundFilter(this.gain, this.gainHF, distortion, this.reverb);
    }

    /**
     * Returns a copy with the {@link #reverb} channel replaced.
     */
    public SoundFilter withReverb(float reverb) {
        return new SoundFilter(this.gain, this.gainHF, this.distortion, reverb);
    }

    /**
     * Composes two filters: gains are multiplied, while distortion and reverb combine through
     * {@code 1 - (1 - a) * (1 - b)}. {@link #NONE} is the identity.
     *
     * @param other the filter applied on top of {@code this}
     */
    public SoundFilter then(SoundFilter other) {
        // Gains 0.5 and 0.5 give 0.25, and distortions 0.5 and 0.5 give 0.75. Neither result
        // leaves [0, 1], and swapping the operands gives the same filter.
        return new SoundFilter(
            this.gain * other.gain,
            this.gainHF * other.gainHF,
            1.0f - (1.0f - this.distortion) * (1.0f - other.distortion),
            1.0f - (1.0f - this.reverb) * (1.0f - other.reverb)
        );
    }

    /**
     * Linearly blends every channel towards {@code to} by {@code delta}, clamped to {@code [0, 1]}.
     */
    public SoundFilter lerp(SoundFilter to, float delta) {
        // Clamping delta prevents extrapolation past either endpoint. Delta 0 returns this
        // filter's values and 1 returns to's.
        delta = Mth.clamp(delta, 0.0f, 1.0f);
        return new SoundFilter(
            Mth.lerp(delta, this.gain, to.gain),
            Mth.lerp(delta, this.gainHF, to.gainHF),
            Mth.lerp(delta, this.distortion, to.distortion),
            Mth.lerp(delta, this.reverb, to.reverb)
        );
    }

    /**
     * {@code true} when this filter leaves a sound (practically) untouched across every channel.
     */
    public boolean isNone() {
        // The tolerances absorb float error, such as a lerp that ends almost exactly at NONE, so
        // such filters still count as untouched.
        return this.gain >= 0.999f && this.gainHF >= 0.999f && this.distortion <= 0.001f && this.reverb <= 0.001f;
    }

}
