/*
 * Spawns particles from a named armature point at a set rate, using a fractional accumulator so
 * that rates below the call rate still emit. emit takes a frame, a context and elapsed time and
 * moves the point into world space. Particles are aimed along the point's local -Z, scaled to
 * speed, and each velocity is jittered by spread.
 */
package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.experimental.Accessors;
import net.lannetra.coolcatcanvas.api.client.vfx.ParticleSpec;
import net.lannetra.coolcatcanvas.api.client.vfx.WorldParticles;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ArmatureEmitter {
    @Getter @Accessors(fluent = true)
    private final String point;
    private final ParticleSpec spec;

    private float rate = 20f;
    private float speed = 0.1f;
    private float spread = 0.05f;
    @Nullable
    private Predicate<ArmatureContext> active;
    /**
     * Fractional particle count carried between emit calls; it resets to 0 whenever the predicate
     * fails, so resuming does not start with a burst.
     */
    private double carried;

    ArmatureEmitter(String point, ParticleSpec spec) {
        this.point = point;
        this.spec = spec;
    }

    public ArmatureEmitter rate(float perSecond) {
        // Negative rates clamp to 0, which stops emission.
        this.rate = Math.max(0, perSecond);
        return this;
    }

    public ArmatureEmitter speed(float blocksPerTick) {
        this.speed = blocksPerTick;
        return this;
    }

    public ArmatureEmitter spread(float blocksPerTick) {
        this.spread = Math.max(0, blocksPerTick);
        return this;
    }

    public ArmatureEmitter when(Predicate<ArmatureContext> active) {
        this.active = active;
        return this;
    }

    void emit(ArmatureFrame frame, ArmatureContext ctx, double dt) {
        if (active != null && !active.test(ctx)) {
            this.carried = 0;
            return;
        }
        // Accumulate fractional particles across frames
        carried += rate * dt;
        // Rate 20 at dt 0.016 adds 0.32 per call, so the total first reaches 1 on the fourth call
        // (1.28).
        if (carried < 1) return;

        Matrix4f pivot = frame.pointMatrix(point);
        if (pivot == null) return;
        Matrix4f world = new Matrix4f(frame.modelToWorld()).mul(pivot);
        Vector3f origin = world.getTranslation(new Vector3f());
        Vector3f forward = world.transformDirection(new Vector3f(0, 0, -1));
        // A near-zero direction is left as it is rather than normalised; otherwise it is rescaled
        // to length speed.
        if (forward.lengthSquared() > 1.0E-8f) forward.normalize(speed);

        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Each loop spends one unit, and each axis gets a uniform jitter between -spread and
        // spread.
        while (carried >= 1) {
            carried -= 1;
            WorldParticles.spawn(spec, origin.x, origin.y, origin.z,
                    forward.x + (random.nextFloat() * 2 - 1) * spread,
                    forward.y + (random.nextFloat() * 2 - 1) * spread,
                    forward.z + (random.nextFloat() * 2 - 1) * spread);
        }
    }
}
