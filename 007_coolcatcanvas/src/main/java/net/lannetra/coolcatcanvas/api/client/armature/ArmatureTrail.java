package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.function.Predicate;

import net.lannetra.coolcatcanvas.api.client.vfx.Curve;
import net.lannetra.coolcatcanvas.api.client.vfx.Trail;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxMaterial;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureVfx;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A trailing ribbon from a named point. The ribbon is fed once per game tick from the
 * point's world position; callers can also read the inner {@link #trail()} directly.
 *
 * <p>While inactive the ribbon shrinks rather than snapping to nothing.
 */
public final class ArmatureTrail {
    private final String point;
    private Trail trail = new Trail(10);
    private VfxMaterial material = VfxMaterial.additive(VfxMaterial.STREAK);
    private Curve width = Curve.of(0.25F, 0.0F);
    private int head = 0xFFFFFFFF;
    private int tail = 0x00FFFFFF;

    @Nullable private Predicate<ArmatureContext> active;

    /**
     * Long.MIN_VALUE marks "never fed", so the first feed samples whatever the game time is.
     */
    private long lastTick = Long.MIN_VALUE;

    ArmatureTrail(String point) {
        this.point = point;
        // Every trail registers itself with ArmatureVfx when it is constructed.
        ArmatureVfx.track(this);
    }

    public String point() {
        return this.point;
    }

    public ArmatureTrail length(int samples) {
        // A new Trail is built, which discards the samples collected so far. At least 2 samples
        // are kept.
        this.trail = new Trail(Math.max(2, samples));
        return this;
    }

    public ArmatureTrail material(VfxMaterial material) {
        this.material = material;
        return this;
    }

    public ArmatureTrail width(Curve width) {
        this.width = width;
        return this;
    }

    /** Head-to-tail color. */
    public ArmatureTrail colors(int head, int tail) {
        this.head = head;
        this.tail = tail;
        return this;
    }

    public ArmatureTrail when(Predicate<ArmatureContext> active) {
        this.active = active;
        return this;
    }

    /** Samples the point once per game tick; shrinks while inactive. */
    void feed(ArmatureFrame frame, ArmatureContext context) {
        Level level = context.level();
        if (level == null) {
            return;
        }
        long tick = level.getGameTime();
        // Several frames can render in one tick. Only the first of them samples, so ribbon spacing
        // follows game ticks rather than frame rate.
        if (tick == this.lastTick) {
            return;
        }
        this.lastTick = tick;

        Vector3f at = frame.worldPosition(this.point);
        // A point that cannot be resolved is treated like an inactive trail and shrinks.
        if (at == null || this.active != null && !this.active.test(context)) {
            this.trail.shrink();
        } else {
            this.trail.add(at.x, at.y, at.z);
        }
    }

    /** True when the ribbon was fed within the last two ticks and has more than one sample. */
    public boolean fresh(long gameTime) {
        return gameTime - this.lastTick <= 2 && this.trail.size() > 1;
    }

    public Trail trail() {
        return this.trail;
    }

    public VfxMaterial material() {
        return this.material;
    }

    public Curve width() {
        return this.width;
    }

    public int headColor() {
        return this.head;
    }

    public int tailColor() {
        return this.tail;
    }
}
