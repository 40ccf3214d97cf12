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
 * A {@link Trail} socketed to a named point, recorded from the sampled world position every tick.
 *
 * <p>When the point is missing or the trail is gated off, the trail shrinks instead of recording.
 */
public final class ArmatureTrail {

    private final String point;
    /**
     * By default, ten ticks of history.
     */
    private Trail trail = new Trail(10);
    private VfxMaterial material = VfxMaterial.additive(VfxMaterial.STREAK);
    private Curve width = Curve.of(0.25F, 0F);
    private int head = 0xFFFFFFFF;
    private int tail = 0x00FFFFFF;

    /** Gate the recording, not the drawing: a trail held off loses its old history instead of freezing. */
    @Nullable private Predicate<ArmatureContext> active;

    /** Last tick recorded; feeding happens at most once per game tick. */
    private long lastTick = Long.MIN_VALUE;

    ArmatureTrail(String point) {
        this.point = point;
        // Every trail registers itself with ArmatureVfx as soon as it is constructed.
        ArmatureVfx.track(this);
    }

    public String point() { return point; }
    /** Ticks of history, at least 2. */
    public ArmatureTrail length(int ticks) { this.trail = new Trail(Math.max(2, ticks)); return this; }
    public ArmatureTrail material(VfxMaterial material) { this.material = material; return this; }
    public ArmatureTrail width(Curve width) { this.width = width; return this; }
    public ArmatureTrail colors(int head, int tail) { this.head = head; this.tail = tail; return this; }
    public ArmatureTrail when(Predicate<ArmatureContext> active) { this.active = active; return this; }

    /**
     * Record this tick's position. Repeated calls within the same game tick are ignored.
     */
    void feed(ArmatureFrame frame, ArmatureContext ctx) {
        Level level = ctx.level();
        if (level == null) return;
        // Keyed on the level's game time, so several render frames within one tick feed only once.
        long tick = level.m_46467_();
        if (tick == lastTick) return;
        // This is set before the gate check, so a gated-off tick also counts as fed and shrinks
        // only once.
        lastTick = tick;

        Vector3f at = frame.worldPosition(point);
        if (at == null || (active != null && !active.test(ctx))) {
            // No point or gated off: let the trail shrink.
            trail.shrink();
        } else {
            trail.add(at.x, at.y, at.z);
        }
    }

    /** Whether anything was recorded recently enough to be worth drawing in a given frame. */
    public boolean fresh(long gameTime) {
        // Needs a record within the last 2 ticks and at least two samples, so there is a segment
        // to draw.
        return gameTime - lastTick <= 2 && trail.size() > 1;
    }

    public Trail trail() { return trail; }
    public VfxMaterial material() { return material; }
    public Curve width() { return width; }
    public int headColor() { return head; }
    public int tailColor() { return tail; }
}
