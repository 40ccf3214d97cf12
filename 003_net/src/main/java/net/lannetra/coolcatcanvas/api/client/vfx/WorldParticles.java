package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.internal.client.vfx.VfxManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * A pool of free-flying particles that live in the world once spawned.
 *
 * @see ParticleSpec
 */
public final class WorldParticles {

    /** The cap on live particles. */
    public static final int MAX = 16384;

    /**
     * One shared source serves every burst and line call.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private WorldParticles() {
    }

    /** Launches one particle at {@code (x, y, z)} with the given velocity. */
    public static void spawn(ParticleSpec spec, double x, double y, double z,
                             double velocityX, double velocityY, double velocityZ) {
        VfxManager.spawn(spec, x, y, z, velocityX, velocityY, velocityZ);
    }

    /** {@link #spawn(ParticleSpec, double, double, double, double, double, double)} with vectors. */
    public static void spawn(ParticleSpec spec, Vec3 position, Vec3 velocity) {
        VfxManager.spawn(spec, position.f_82479_, position.f_82480_, position.f_82481_,
                velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
    }

    /**
     * Bursts {@code count} particles radiating from {@code position}: each heads in a uniformly
     * random direction, starts up to {@code spread} away along it, and moves at between 35% and
     * 100% of {@code speed}.
     */
    public static void burst(ParticleSpec spec, Vec3 position, int count, double spread, double speed) {
        // A count of 0 or less spawns nothing.
        for (int i = 0; i < count; i++) {
            // y is the height of the direction on a unit sphere, and flat = sqrt(1 - y²) keeps
            // (dx, y, dz) at length 1. A draw of 0.8 gives y = 0.6 and flat = 0.8. An even spread
            // over y and over the angle gives a uniform direction.
            double y = RANDOM.m_188500_() * 2D - 1D;
            double angle = RANDOM.m_188500_() * Math.PI * 2D;
            double flat = Math.sqrt(1D - y * y);
            double dx = Math.cos(angle) * flat, dz = Math.sin(angle) * flat;
            // The start offset and the velocity share one direction, so each particle begins along
            // its own heading and keeps moving outward.
            double offset = RANDOM.m_188500_() * spread;
            // A draw of 0 gives 35% of speed, and a draw near 1 gives nearly all of it.
            double velocity = (0.35 + RANDOM.m_188500_() * 0.65) * speed;
            VfxManager.spawn(spec, position.f_82479_ + dx * offset, position.f_82480_ + y * offset,
                    position.f_82481_ + dz * offset, dx * velocity, y * velocity, dz * velocity);
        }
    }

    /**
     * Spreads {@code count} particles along the segment from {@code from} to {@code to}, each
     * in its own stratified slot of the length, with a uniformly random velocity of up to
     * {@code jitter} per axis.
     */
    public static void line(ParticleSpec spec, Vec3 from, Vec3 to, int count, double jitter) {
        for (int i = 0; i < count; i++) {
            // Slot i covers i/count to (i+1)/count of the segment, so with count 4 particle 2
            // lands between the halfway point and three quarters. A single particle always sits at
            // the midpoint.
            double t = count == 1 ? 0.5 : (i + RANDOM.m_188500_()) / count;
            VfxManager.spawn(spec,
                    from.f_82479_ + (to.f_82479_ - from.f_82479_) * t,
                    from.f_82480_ + (to.f_82480_ - from.f_82480_) * t,
                    from.f_82481_ + (to.f_82481_ - from.f_82481_) * t,
                    (RANDOM.m_188500_() - 0.5) * 2D * jitter,
                    (RANDOM.m_188500_() - 0.5) * 2D * jitter,
                    (RANDOM.m_188500_() - 0.5) * 2D * jitter);
        }
    }

    /** How many particles are live. */
    public static int count() {
        return VfxManager.particleCount();
    }

    /** Removes every particle right away. */
    public static void clear() {
        VfxManager.clearParticles();
    }
}
