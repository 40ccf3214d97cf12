package net.lannetra.coolcatcanvas.api.client.vfx;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/**
 * How a rift looks and sounds.
 *
 * @param width          in blocks
 * @param height         in blocks
 * @param color          RGB
 * @param openTicks      how long opening takes; at least a tick
 * @param closeTicks     how long closing takes; at least a tick
 * @param openSound      {@code null} to be silent
 * @param ambientSound   {@code null} to be silent
 * @param closeSound     {@code null} to be silent
 * @param ambientTicks   ticks between ambient sounds; at least a tick
 * @param volume         for all three sounds
 * @param particles      drawn while open, or {@code null} for none
 * @param particleRate   per tick
 * @param shake          in degrees
 */
public record RiftSpec(
        float width,
        float height,
        int color,
        int openTicks,
        int closeTicks,
        @Nullable SoundEvent openSound,
        @Nullable SoundEvent ambientSound,
        @Nullable SoundEvent closeSound,
        int ambientTicks,
        float volume,
        @Nullable ParticleSpec particles,
        float particleRate,
        float shake
) {

    /** The spec built from the builder's defaults. */
    public static final RiftSpec DEFAULT = builder().build();

    /**
     * Only size, the two phase lengths and the ambient interval are checked; colour, volume,
     * particle rate and shake pass through as given.
     */
    public RiftSpec {
        // Zero counts as no size, so 0 by 4 throws just as a negative width does.
        if (width <= 0 || height  <= 0) {
            throw new IllegalArgumentException("A rift needs a size: " + width + " by " + height);
        }
        // Zero is rejected, so one tick is the shortest possible opening or closing.
        if (openTicks < 1 || closeTicks < 1) {
            throw new IllegalArgumentException("Opening and closing take at least a tick");
        }
        // A value of 1 plays an ambient sound every tick; 0 or less throws.
        if (ambientTicks < 1) {
            throw new IllegalArgumentException("Ambient interval must be at least a tick");
        }
    }

    /** Starts a builder from the default values. */
    public static Builder builder() {
        // Each call returns a new builder, so two callers never share one.
        return new Builder();
    }

    /** Accumulates what differs from the default rift. */
    public static final class Builder {
        /**
         * The setters do not validate; a bad size or timing only fails when build() calls the
         * record constructor.
         */
        private float width = 2.0F;
        private float height = 4.0F;
        private int color = 0xB070FF;
        private int openTicks = 24;
        private int closeTicks = 16;
        private @Nullable SoundEvent openSound = SoundEvents.END_PORTAL_SPAWN;
        private @Nullable SoundEvent ambientSound = SoundEvents.PORTAL_AMBIENT;
        private @Nullable SoundEvent closeSound = SoundEvents.ENDER_EYE_DEATH;
        private int ambientTicks = 70;
        private float volume = 1.0F;
        /**
         * These start in the default colour; build() recolours them to the final colour unless
         * particles(...) was called.
         */
        private @Nullable ParticleSpec particles = defaultParticles(0xB070FF);
        /**
         * Set by particles(...) even when it is given null, so an explicit "no particles" survives
         * build() instead of being replaced by the default sparkles.
         */
        private boolean ownParticles;
        private float particleRate = 0.6F;
        private float shake = 1.2F;

        private Builder() {}

        public Builder size(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** RGB; whatever lives in the top byte is ignored. */
        public Builder color(int rgb) {
            // Keeps only the low 24 bits, for example 0xFF112233 becomes 0x112233.
            this.color = rgb & 0xFFFFFF;
            return this;
        }

        public Builder timing(int openTicks, int closeTicks) {
            this.openTicks = openTicks;
            this.closeTicks = closeTicks;
            return this;
        }

        /** A null cancels its sound. */
        public Builder sounds(@Nullable SoundEvent open, @Nullable SoundEvent ambient, @Nullable SoundEvent close) {
            this.openSound = open;
            this.ambientSound = ambient;
            this.closeSound = close;
            return this;
        }

        public Builder silent() {
            return sounds(null, null, null);
        }

        public Builder ambientEvery(int ticks) {
            this.ambientTicks = ticks;
            return this;
        }

        public Builder volume(float volume) {
            this.volume = volume;
            return this;
        }

        /** Null for a rift without particles; replaces the default particles. */
        public Builder particles(@Nullable ParticleSpec particles, float perTick) {
            this.particles = particles;
            this.particleRate = perTick;
            this.ownParticles = true;
            return this;
        }

        public Builder shake(float degrees) {
            this.shake = degrees;
            return this;
        }

        public RiftSpec build() {
            // Without own particles, the default sparkles take the rift's colour
            ParticleSpec motes = this.ownParticles ? particles : defaultParticles(this.color);
            return new RiftSpec(width, height, color, openTicks, closeTicks,
                    openSound, ambientSound, closeSound, ambientTicks, volume, motes, particleRate, shake);
        }

        /* Additive sparkles fading from white to the given colour. */
        private static ParticleSpec defaultParticles(int rgb) {
            return ParticleSpec.builder(VfxMaterial.additive(VfxMaterial.SPARKLE))
                    .lifetime(14, 26)
                    .size(Curve.of(0, 0.11F, 0))
                    .opacity(Curve.FADE)
                    .color(0xFFFFFF, rgb)
                    .drag(0.94F)
                    .build();
        }
    }
}
