package net.lannetra.coolcatcanvas.api.client.vfx;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.jetbrains.annotations.Nullable;

/**
 * A rift: a plane that opens in the world, pulses, sounds, sparks, and shakes whatever is near it, and then closes itself.
 *
 * <p>The default has an {@code END_PORTAL_SPAWN} sound on opening, the {@code PORTAL_AMBIENT} hum while open, an {@code ENDER_EYE_DEATH} crackle on the way
 * out, and a steady rain of violet sparks.</p>
 *
 * <p>A spec is only a recipe: {@linkplain WorldRifts#register(net.minecraft.resources.ResourceLocation, RiftSpec) register} one, or
 * {@link WorldRifts#open(RiftSpec, net.minecraft.world.phys.Vec3) open} it at any position.</p>
 *
 * @param width         plane width
 * @param height        plane height
 * @param color         the rift's colour, rgb: the default sparks follow it
 * @param openTicks     how long opening takes
 * @param closeTicks    how long closing takes
 * @param openSound     played at birth, or {@code null} for silence
 * @param ambientSound  played on loop while open, or {@code null} for silence
 * @param closeSound    played at death, or {@code null} for silence
 * @param ambientTicks  how often the ambient sound restarts, in ticks
 * @param volume        volume of all three sounds
 * @param particles     the motes rising off the plane, the build's default or {@code null} for none
 * @param particleRate  motes per tick while open
 * @param shake         peak view shake in degrees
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
        float shake) {

    /** The default rift. */
    public static final RiftSpec DEFAULT = builder().build();

    /**
     * @throws IllegalArgumentException if the plane has no size, a phase has no time, or the ambient interval is under a tick
     */
    public RiftSpec {
        // These checks sit in the compact constructor, so a spec built directly is checked the
        // same way as one from the builder.
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("A rift needs a size: " + width + " by " + height);
        // A phase of zero ticks is refused. For example, timing(0, 16) throws only when build() is
        // called.
        if (openTicks < 1 || closeTicks < 1)
            throw new IllegalArgumentException("Opening and closing take at least a tick");
        // The hum restarts every ambientTicks ticks, so the interval must be a whole tick or more.
        if (ambientTicks < 1)
            throw new IllegalArgumentException("Ambient interval must be at least a tick");
    }

    /**
     * @return a builder pre-loaded with the portal defaults
     */
    public static Builder builder() {
        // A fresh builder on every call, so edits to one builder never reach DEFAULT or another
        // builder.
        return new Builder();
    }

    /** Fluent construction from the default portal: two by four, violet, 24 ticks in, 16 ticks out. */
    public static final class Builder {

        /**
         * The defaults give a 2 by 4 plane, opening in 24 ticks and closing in 16.
         */
        private float width = 2f, height = 4f;
        private int color = 0xB070FF, openTicks = 24, closeTicks = 16;
        private @Nullable SoundEvent openSound = SoundEvents.END_PORTAL_SPAWN;
        private @Nullable SoundEvent ambientSound = SoundEvents.PORTAL_AMBIENT;
        private @Nullable SoundEvent closeSound = SoundEvents.ENDER_EYE_DEATH;
        private int ambientTicks = 70;
        private float volume = 1f;
        private @Nullable ParticleSpec particles = defaultParticles(0xB070FF);
        /**
         * Set once particles() has been called. A null in particles can't by itself tell "no
         * motes" apart from "the default sparks".
         */
        private boolean ownParticles = false;
        private float particleRate = 0.6f;
        private float shake = 1.2f;

        private Builder() {
        }

        /** @return the plane's size */
        public Builder size(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** @return the colour: the default sparks follow it */
        public Builder color(int rgb) {
            // Only the rgb is kept and any alpha is dropped. For example, 0x80FF0000 becomes
            // 0xFF0000.
            this.color = rgb & 0xFFFFFF;
            return this;
        }

        /** @return opening and closing times */
        public Builder timing(int openTicks, int closeTicks) {
            // Only stored here. Values below a tick are refused at build(), not at this call.
            this.openTicks = openTicks;
            this.closeTicks = closeTicks;
            return this;
        }

        /** @return the three beats; pass {@code null} for a silent phase */
        public Builder sounds(@Nullable SoundEvent open, @Nullable SoundEvent ambient, @Nullable SoundEvent close) {
            // Each sound is replaced on its own terms. A null here keeps that phase silent and
            // does not fall back to a default.
            this.openSound = open;
            this.ambientSound = ambient;
            this.closeSound = close;
            return this;
        }

        /** @return a silent rift */
        public Builder silent() {
            // Null for all three phases, so nothing is played at any stage.
            return sounds(null, null, null);
        }

        /** @return how often the ambient hum restarts, in ticks */
        public Builder ambientEvery(int ticks) {
            // Checked at build(). Values under 1 throw there.
            this.ambientTicks = ticks;
            return this;
        }

        /** @return the sounds' volume */
        public Builder volume(float volume) {
            this.volume = volume;
            return this;
        }

        /** @return the default sparks replaced by anything else, or {@code null} for none */
        public Builder particles(@Nullable ParticleSpec particles, float perTick) {
            // Replaces both the motes and their rate. From this point color() no longer recolours
            // the particles, and a null means none at all.
            this.particles = particles;
            this.particleRate = perTick;
            this.ownParticles = true;
            return this;
        }

        /** @return the peak shake in degrees, or 0 for none */
        public Builder shake(float degrees) {
            // Stored as given. The documented meaning of 0 is no shake.
            this.shake = degrees;
            return this;
        }

        /** @return the finished spec */
        public RiftSpec build() {
            // The default sparks are built here, not in the field, so they take the final colour
            // whatever order color() was called in.
            ParticleSpec motes = ownParticles ? particles : defaultParticles(color);
            // Every field passes through the record's constructor, so invalid sizes or timings
            // throw here.
            return new RiftSpec(width, height, color, openTicks, closeTicks, openSound, ambientSound, closeSound, ambientTicks, volume, motes, particleRate,
                    shake);
        }

        /**
         * The sparks follow the given colour, so a call to color() recolours them. Their size
         * swells from 0 to 0.11 at mid-life and back to 0.
         */
        private static ParticleSpec defaultParticles(int color) {
            return ParticleSpec.builder(VfxMaterial.additive(VfxMaterial.SPARKLE))
                    .lifetime(14, 26)
                    .size(Curve.of(0f, 0.11f, 0f))
                    .opacity(Curve.FADE)
                    .color(0xFFFFFF, color)
                    .drag(0.94f)
                    .build();
        }
    }
}
