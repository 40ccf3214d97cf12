package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.internal.client.vfx.VfxManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Static entry point to the in-world particle pool, which holds up to MAX particles alive at once.
 */
public final class WorldParticles {

    /**
     * How many may be alive at once.
     */
    public static final int MAX = 16384;

    /**
     * One random source shared by every call, seeded once when the class loads.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    private WorldParticles() {}

    /**
     * Spawns one particle.
     */
    public static void spawn(ParticleSpec spec, double x, double y, double z, double vx, double vy, double vz) {
        VfxManager.spawn(spec, x, y, z, vx, vy, vz);
    }

    /**
     * @see #spawn(ParticleSpec, double, double, double, double, double, double)
     */
    public static void spawn(ParticleSpec spec, Vec3 position, Vec3 velocity) {
        VfxManager.spawn(spec, position.x, position.y, position.z, velocity.x, velocity.y, velocity.z);
    }

    /**
     * Scatters particles over a sphere, evenly in direction, for detonations and arrivals and goodbyes.
     *
     * @param spec   what each particle is made of
     * @param origin the centre
     * @param count  how many to spawn
     * @param radius how far from the centre they appear
     * @param speed  how fast they leave
     */
    public static void burst(ParticleSpec spec, Vec3 origin, int count, double radius, double speed) {
        // A count of 0 or less spawns nothing.
        for (int i = 0; i < count; i++) {
            // Uniform on the sphere: z uniform and longitude uniform, and the obvious pair of uniform angles bunches at the poles.
            double z = RANDOM.nextDouble() * 2.0 - 1.0;
            double theta = RANDOM.nextDouble() * Math.PI * 2.0;
            // The radius of the latitude circle at height z, which keeps the direction a unit
            // vector. For example, z = 0.6 gives 0.8.
            double horizontal = Math.sqrt(1.0 - z * z);
            double dx = Math.cos(theta) * horizontal;
            double dz = Math.sin(theta) * horizontal;

            // The distance is picked uniformly along each ray, so particles crowd towards the
            // centre instead of filling the ball evenly.
            double start = RANDOM.nextDouble() * radius;
            // Each particle leaves at 35% to 100% of speed. For example, a speed of 2 gives 0.7 to
            // 2.
            double out = (0.35 + RANDOM.nextDouble() * 0.65) * speed;
            VfxManager.spawn(spec,
                    origin.x + dx * start, origin.y + z * start, origin.z + dz * start,
                    dx * out, z * out, dz * out);
        }
    }

    /**
     * Fills a line with particles, for beams and tethers.
     *
     * @param spec   what each particle is made of
     * @param from   one end
     * @param to     the other
     * @param count  how many to spawn
     * @param spread how fast each may drift off the line, in any direction
     */
    public static void line(ParticleSpec spec, Vec3 from, Vec3 to, int count, double spread) {
        for (int i = 0; i < count; i++) {
            // Particle i is jittered only within its own 1/count share, so they spread along the
            // whole line with no clumps. With 4 particles, i = 1 falls in [0.25, 0.5). A single
            // particle sits at the midpoint.
            double t = count == 1 ? 0.5 : (i + RANDOM.nextDouble()) / count;
            // Each velocity axis is drawn independently from [-spread, spread), so the drift fills
            // a cube rather than a sphere.
            VfxManager.spawn(spec,
                    from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t,
                    (RANDOM.nextDouble() - 0.5) * 2 * spread,
                    (RANDOM.nextDouble() - 0.5) * 2 * spread,
                    (RANDOM.nextDouble() - 0.5) * 2 * spread);
        }
    }

    /**
     * @return how many are alive
     */
    public static int count() {
        return VfxManager.particleCount();
    }

    /**
     * Forgets them all.
     */
    public static void clear() {
        VfxManager.clearParticles();
    }
}
