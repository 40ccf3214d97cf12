package net.lannetra.coolcatcanvas.api.client.vfx;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.jetbrains.annotations.Nullable;

/**
 * Everything that makes one rift look and sound a particular way: its size, color, timing,
 * sounds and volume, the motes drifting off it, and how much it shakes.
 *
 * @see ParticleSpec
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

    /** A rift built entirely from the builder's defaults. */
    public static final RiftSpec DEFAULT = builder().build();

    /**
     * Only the size and tick counts are checked; color, volume, particle rate and shake are stored
     * as given. The builder's setters check nothing, so bad values surface as an
     * IllegalArgumentException from build().
     */
    public RiftSpec {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("A rift needs a size: " + width + " by " + height);
        }
        if (openTicks < 1 || closeTicks < 1) {
            throw new IllegalArgumentException("Opening and closing take at least a tick");
        }
        if (ambientTicks < 1) {
            throw new IllegalArgumentException("Ambient interval must be at least a tick");
        }
    }

    /** A builder pre-loaded with the default rift's look, so changing one thing is easy. */
    public static Builder builder() {
        // Each call returns a new builder, so settings made on one never reach another.
        return new Builder();
    }

    /** {@code null} means the rift opens without a sound. */
    public @Nullable SoundEvent openSound() {
        return openSound;
    }

    /** {@code null} means the rift has no ambient sound. */
    public @Nullable SoundEvent ambientSound() {
        return ambientSound;
    }

    /** {@code null} means the rift shuts without a sound. */
    public @Nullable SoundEvent closeSound() {
        return closeSound;
    }

    /** {@code null} means no motes leave the rift. */
    public @Nullable ParticleSpec particles() {
        return particles;
    }

    /**
     * Fluent construction with sensible defaults. Set only what differs.
     */
    public static final class Builder {

        private float width = 2F;
        private float height = 4F;
        private int color = 0xB070FF;

        private int openTicks = 24;
        private int closeTicks = 16;

        private @Nullable SoundEvent openSound = SoundEvents.f_11860_;
        private @Nullable SoundEvent ambientSound = SoundEvents.f_12286_;
        private @Nullable SoundEvent closeSound = SoundEvents.f_11897_;
        private int ambientTicks = 70;
        private float volume = 1F;
        private @Nullable ParticleSpec particles = defaultParticles(0xB070FF);
        /**
         * Set by particles(...) even when it is given null, so a null there means no motes rather
         * than the default motes.
         */
        private boolean ownParticles;

        private float particleRate = 0.6F;
        private float shake = 1.2F;

        private Builder() {
        }

        /** The size of the rift while it is fully open. */
        public Builder size(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder color(int rgb) {
            // Only the low 24 bits are kept, so any alpha byte is dropped: 0x80123456 becomes
            // 0x123456.
            this.color = rgb & 0xFFFFFF;
            return this;
        }

        /**
         * Both must be at least 1, or build() throws.
         */
        public Builder timing(int openTicks, int closeTicks) {
            this.openTicks = openTicks;
            this.closeTicks = closeTicks;
            return this;
        }

        public Builder sounds(@Nullable SoundEvent open, @Nullable SoundEvent ambient, @Nullable SoundEvent close) {
            this.openSound = open;
            this.ambientSound = ambient;
            this.closeSound = close;
            return this;
        }

        /**
         * Sets all three sounds to null; timing, volume and the ambient interval stay as they are.
         */
        public Builder silent() {
            return sounds(null, null, null);
        }

        /** How many ticks pass between two repetitions of the ambient sound. */
        public Builder ambientEvery(int ticks) {
            // Must be at least 1, or build() throws; the check applies even when no ambient sound
            // is set.
            this.ambientTicks = ticks;
            return this;
        }

        public Builder volume(float volume) {
            this.volume = volume;
            return this;
        }

        /** The motes drifting off the rift, and how many are spawned per tick. */
        public Builder particles(@Nullable ParticleSpec particles, float perTick) {
            this.particles = particles;
            this.particleRate = perTick;
            this.ownParticles = true;
            return this;
        }

        /** How many degrees the rift may shake at full strength (0 for none). */
        public Builder shake(float degrees) {
            this.shake = degrees;
            return this;
        }

        public RiftSpec build() {
            // Without explicitly set particles, the default motes follow the chosen color
            ParticleSpec motes = ownParticles ? particles : defaultParticles(color);
            return new RiftSpec(
                    width, height, color,
                    openTicks, closeTicks,
                    openSound, ambientSound, closeSound, ambientTicks, volume,
                    motes, particleRate,
                    shake);
        }

        /**
         * Called on each build() where particles were not set, so every such rift gets a fresh
         * spec made with its own color.
         */
        private static ParticleSpec defaultParticles(int rgb) {
            return ParticleSpec.builder(VfxMaterial.additive(VfxMaterial.SPARKLE))
                    .lifetime(14, 26)
                    .size(Curve.of(0F, 0.11F, 0F))
                    .opacity(Curve.FADE)
                    .color(0xFFFFFF, rgb)
                    .drag(0.94F)
                    .build();
        }
    }
}
