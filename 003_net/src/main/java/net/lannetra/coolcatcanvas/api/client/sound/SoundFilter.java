package net.lannetra.coolcatcanvas.api.client.sound;

import net.minecraft.util.Mth;

/**
 * A declarative description of how a sound should be processed: overall volume, high-frequency
 * volume, distortion and reverb. Small and immutable; every component is clamped to
 * {@code [0, 1]} on construction.
 *
 * @param gain       overall volume multiplier, clamped to {@code [0, 1]}.
 * @param gainHF     high-frequency volume multiplier, clamped to {@code [0, 1]}.
 * @param distortion how much the source should sound garbled, clamped to {@code [0, 1]}.
 * @param reverb     how much reverb to apply to the source, clamped to {@code [0, 1]}.
 */
public record SoundFilter(float gain, float gainHF, float distortion, float reverb) {

    /** Leaves the sound untouched; useful as a neutral assignment or reset target. */
    public static final SoundFilter NONE = new SoundFilter(1F, 1F, 0F, 0F);

    /**
     * Every constructor and factory passes through these four calls, so the results of
     * withDistortion, withReverb, then and lerp are bounded here as well.
     */
    public SoundFilter {
        gain = Mth.m_14036_(gain, 0F, 1F);
        gainHF = Mth.m_14036_(gainHF, 0F, 1F);
        distortion = Mth.m_14036_(distortion, 0F, 1F);
        reverb = Mth.m_14036_(reverb, 0F, 1F);
    }

    /** A {@link SoundFilter} with no reverb. */
    public SoundFilter(float gain, float gainHF, float distortion) {
        this(gain, gainHF, distortion, 0F);
    }

    /** A {@link SoundFilter} with no reverb and no distortion. */
    public SoundFilter(float gain, float gainHF) {
        this(gain, gainHF, 0F, 0F);
    }

    /**
     * A sound as heard from behind a wall: slightly quieter and strongly dulled in the high
     * frequencies, scaled by {@code amount} (clamped to {@code [0, 1]}).
     */
    public static SoundFilter muffled(float amount) {
        amount = Mth.m_14036_(amount, 0F, 1F);
        // With amount 1 the gain drops to 0.75 and the high frequencies to 0.05; with 0.5, to
        // 0.875 and 0.525. The high frequencies fall much faster than the overall volume, which
        // gives the dulled sound.
        return new SoundFilter(1F - 0.25F * amount, 1F - 0.95F * amount);
    }

    /** A sound played at a lower volume, otherwise unchanged. */
    public static SoundFilter quieter(float gain) {
        return new SoundFilter(gain, 1F);
    }

    /** A sound made garbled by the given amount. */
    public static SoundFilter distorted(float amount) {
        return new SoundFilter(1F, 1F, amount, 0F);
    }

    /** A sound given the given amount of reverb, otherwise unchanged. */
    public static SoundFilter echoing(float amount) {
        return new SoundFilter(1F, 1F, 0F, amount);
    }

    /** Returns a copy with its distortion amount set instead. */
    public SoundFilter withDistortion(float distortion) {
        return new SoundFilter(gain, gainHF, distortion, reverb);
    }

    /** Returns a copy with its reverb amount set instead. */
    public SoundFilter withReverb(float reverb) {
        return new SoundFilter(gain, gainHF, distortion, reverb);
    }

    /**
     * Layers another filter on top of this one. The gains multiply, while distortion and reverb
     * combine with diminishing returns, so stacking never exceeds {@code 1}.
     */
    public SoundFilter then(SoundFilter other) {
        // Example: distortion 0.5 layered on 0.5 gives 1 - 0.5 × 0.5 = 0.75, never past 1; gains
        // 0.8 and 0.5 give 0.4. Layering NONE leaves a filter unchanged up to float rounding.
        return new SoundFilter(gain * other.gain, gainHF * other.gainHF,
                1F - (1F - distortion) * (1F - other.distortion),
                1F - (1F - reverb) * (1F - other.reverb));
    }

    /** Interpolates each component towards {@code to} (delta clamped to {@code [0, 1]}). */
    public SoundFilter lerp(SoundFilter to, float delta) {
        delta = Mth.m_14036_(delta, 0F, 1F);
        return new SoundFilter(
                Mth.m_14179_(delta, gain, to.gain),
                Mth.m_14179_(delta, gainHF, to.gainHF),
                Mth.m_14179_(delta, distortion, to.distortion),
                Mth.m_14179_(delta, reverb, to.reverb)
        );
    }

    /** {@code true} if this filter has, within a small tolerance, no effect on the sound. */
    public boolean isNone() {
        // The tolerance lets a filter that float arithmetic or interpolation has left just short
        // of NONE still count as having no effect.
        return gain >= 0.999F && gainHF >= 0.999F && distortion <= 0.001F && reverb <= 0.001F;
    }
}
