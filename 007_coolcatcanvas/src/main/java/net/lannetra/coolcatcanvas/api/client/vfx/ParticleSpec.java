package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.api.utils.Easing;

/**
 * What a world particle is made of and how it lives: its material, how long it lasts, how its
 * size, opacity and colour change over its life, and how it moves. A spec is shared by every
 * particle spawned from it; spawn them with {@link WorldParticles}.
 *
 * @param material    the texture and blending
 * @param minLifetime the shortest life, in ticks
 * @param maxLifetime the longest life, in ticks; each particle picks one in between
 * @param size        the half-size in blocks over the particle's normalized life
 * @param opacity     the opacity over its life
 * @param startColor  the colour at birth, {@code 0xRRGGBB}
 * @param endColor    the colour at death, {@code 0xRRGGBB}
 * @param colorEasing how the colour moves from the start colour to the end colour
 * @param gravity     how much the vertical speed drops each tick, in blocks per tick
 * @param drag        the factor the speed is multiplied by each tick
 * @param spin        the roll added each tick over its life, in radians
 * @param randomRoll  whether each particle starts at a random roll
 * @param shape       a sprite, or a spark stretched along its motion
 * @param stretch     for a {@linkplain Shape#SPARK spark}, how many ticks of motion its tail covers
 */
public record ParticleSpec(VfxMaterial material, int minLifetime, int maxLifetime, Curve size, Curve opacity,
        int startColor, int endColor, Easing colorEasing, float gravity, float drag, Curve spin, boolean randomRoll,
        Shape shape, float stretch) {

    /**
     * How a particle is drawn.
     */
    public enum Shape {
        /** A camera-facing quad. */
        SPRITE,
        /** A streak from where the particle was a few ticks ago to where it is. */
        SPARK
    }

    /**
     * Starts a spec: a white sprite living twenty ticks, a tenth of a block across, fully opaque,
     * not moving on its own.
     *
     * @param material the texture and blending
     * @return the builder
     */
    public static Builder builder(VfxMaterial material) {
        return new Builder(material);
    }

    /**
     * Builds a {@link ParticleSpec}.
     */
    public static final class Builder {
        private final VfxMaterial material;
        private int minLifetime = 20;
        private int maxLifetime = 20;
        private Curve size = Curve.constant(0.05f);
        private Curve opacity = Curve.ONE;
        private int startColor = 0xFFFFFF;
        private int endColor = 0xFFFFFF;
        private float drag = 1f;

        private Builder(VfxMaterial material) {
            this.material = material;
        }

        /**
         * @param min the shortest life, in ticks
         * @param max the longest life, in ticks
         * @return this builder
         */
        public Builder lifetime(int min, int max) {
            this.minLifetime = min;
            this.maxLifetime = max;
            return this;
        }

        /**
         * @param size the half-size in blocks over the particle's life
         * @return this builder
         */
        public Builder size(Curve size) {
            this.size = size;
            return this;
        }

        /**
         * @param opacity the opacity over the particle's life
         * @return this builder
         */
        public Builder opacity(Curve opacity) {
            this.opacity = opacity;
            return this;
        }

        /**
         * @param start the colour at birth, {@code 0xRRGGBB}
         * @param end   the colour at death
         * @return this builder
         */
        public Builder color(int start, int end) {
            this.startColor = start & 0xFFFFFF;
            this.endColor = end & 0xFFFFFF;
            return this;
        }

        /**
         * @param drag the factor the speed is multiplied by each tick
         * @return this builder
         */
        public Builder drag(float drag) {
            this.drag = drag;
            return this;
        }

        /**
         * @return the spec
         */
        public ParticleSpec build() {
            return new ParticleSpec(material, minLifetime, Math.max(minLifetime, maxLifetime), size, opacity,
                    startColor, endColor, Easing.LINEAR, 0f, drag, Curve.ZERO, true, Shape.SPRITE, 1f);
        }
    }
}
