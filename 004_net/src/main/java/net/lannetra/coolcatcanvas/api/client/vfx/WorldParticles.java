package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.internal.client.vfx.VfxManager;
import net.minecraft.class_243;
import net.minecraft.class_5819;

/**
 * Spawns world-space particles described by a {@link ParticleSpec}.
 */
public final class WorldParticles {

    /** Particle cap. */
    public static final int MAX = 16_384;

    private static final class_5819 RANDOM = class_5819.method_43047();

    private WorldParticles() {}

    /** Spawn one particle. */
    public static void spawn(ParticleSpec spec, double x, double y, double z,
                             double velocityX, double velocityY, double velocityZ) {
        VfxManager.spawn(spec, x, y, z, velocityX, velocityY, velocityZ);
    }

    public static void spawn(ParticleSpec spec, class_243 position, class_243 velocity) {
        VfxManager.spawn(spec, position.field_1352, position.field_1351, position.field_1350, velocity.field_1352,
                velocity.field_1351, velocity.field_1350);
    }

    /**
     * A spherical burst of {@code count} particles.
     *
     * @param count  number of particles
     * @param spread launch-position radius around {@code position}
     * @param speed  outward speed; each particle gets a random 35-100% of it
     */
    public static void burst(ParticleSpec spec, class_243 position, int count, double spread, double speed) {
        // A count of 0 or less spawns nothing.
        for (int i = 0; i < count; i++) {
            // A uniform y in [-1, 1] plus a uniform angle spreads directions evenly over the
            // sphere. flat keeps (x, y, z) at unit length, so out alone sets the speed.
            double y = RANDOM.method_43058() * 2 - 1;
            double angle = RANDOM.method_43058() * Math.PI * 2;
            double flat = Math.sqrt(1 - y * y);
            double x = Math.cos(angle) * flat;
            double z = Math.sin(angle) * flat;
            // The radius is uniform in [0, spread), so launch points gather toward the centre
            // rather than filling the ball evenly. A spread of 0 starts every particle at
            // position.
            double radius = RANDOM.method_43058() * spread;
            // Example: speed 2 gives outward speeds from 0.7 up to just under 2.0.
            double out = (0.35 + RANDOM.method_43058() * 0.65) * speed;
            VfxManager.spawn(spec, position.field_1352 + x * radius, position.field_1351 + y * radius,
                    position.field_1350 + z * radius, x * out, y * out, z * out);
        }
    }

    /**
     * {@code count} particles spread along the line from {@code from} to {@code to} (a single particle sits at
     * the midpoint); {@code jitter} gives each a random velocity up to that amount per axis.
     */
    public static void line(ParticleSpec spec, class_243 from, class_243 to, int count, double jitter) {
        for (int i = 0; i < count; i++) {
            // Stratified: particle i lands in [i/count, (i+1)/count). For example, count 4 puts
            // one in each quarter of the line. Each velocity component lies in [-jitter, jitter).
            double t = count == 1 ? 0.5 : (i + RANDOM.method_43058()) / count;
            VfxManager.spawn(spec, from.field_1352 + (to.field_1352 - from.field_1352) * t,
                    from.field_1351 + (to.field_1351 - from.field_1351) * t,
                    from.field_1350 + (to.field_1350 - from.field_1350) * t,
                    (RANDOM.method_43058() - 0.5) * 2 * jitter,
                    (RANDOM.method_43058() - 0.5) * 2 * jitter,
                    (RANDOM.method_43058() - 0.5) * 2 * jitter);
        }
    }

    /** The manager's current particle count. */
    public static int count() {
        return VfxManager.particleCount();
    }

    public static void clear() {
        VfxManager.clearParticles();
    }
}
