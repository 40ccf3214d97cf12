package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.function.Predicate;

import net.lannetra.coolcatcanvas.api.client.vfx.Curve;
import net.lannetra.coolcatcanvas.api.client.vfx.Trail;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxMaterial;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureVfx;
import net.minecraft.class_1937;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A ribbon trailing a named armature point in world space, sampled at most once
 * per game tick into a {@link Trail}.
 */
public final class ArmatureTrail {
    private final String point;
    /**
     * The trail defaults to 10 samples.
     */
    private Trail trail = new Trail(10);
    private VfxMaterial material = VfxMaterial.additive(VfxMaterial.STREAK);
    private Curve width = Curve.of(0.25f, 0f);
    private int head = 0xFFFFFFFF;
    private int tail = 0x00FFFFFF;
    @Nullable
    private Predicate<ArmatureContext> active;
    /**
     * This starts at Long.MIN_VALUE so that the first feed with a level always samples.
     */
    private long lastTick = Long.MIN_VALUE;

    ArmatureTrail(String point) {
        this.point = point;
        // Each new trail registers itself with ArmatureVfx on construction.
        ArmatureVfx.track(this);
    }

    public String point() {
        return point;
    }

    /** Trail length in samples (at least 2). */
    public ArmatureTrail length(int ticks) {
        // This replaces the trail and drops every sample collected so far. A length below 2
        // becomes 2.
        this.trail = new Trail(Math.max(2, ticks));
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

    /** Head and tail colors. */
    public ArmatureTrail colors(int head, int tail) {
        this.head = head;
        this.tail = tail;
        return this;
    }

    /** Samples only while the predicate holds; otherwise the trail shrinks. */
    public ArmatureTrail when(Predicate<ArmatureContext> active) {
        this.active = active;
        return this;
    }

    /** Samples the point once per game tick; shrinks the trail when the point is
     *  missing or the trail is inactive. */
    void feed(ArmatureFrame frame, ArmatureContext ctx) {
        class_1937 level = ctx.level();
        // Without a level the trail neither samples nor shrinks, and lastTick stays as it was.
        if (level == null) return;
        long now = level.method_8510();
        // Several frames in the same tick feed the trail only once.
        if (now == lastTick) return;
        lastTick = now;
        Vector3f world = frame.worldPosition(point);
        if (world != null && (active == null || active.test(ctx))) {
            trail.add(world.x, world.y, world.z);
        } else {
            trail.shrink();
        }
    }

    /** Whether the trail was fed within the last two ticks and has more than one sample. */
    public boolean fresh(long gameTime) {
        // A trail fed at tick 100 counts as fresh through tick 102.
        return gameTime - lastTick <= 2 && trail.size() > 1;
    }

    public Trail trail() {
        return trail;
    }

    public VfxMaterial material() {
        return material;
    }

    public Curve width() {
        return width;
    }

    public int headColor() {
        return head;
    }

    public int tailColor() {
        return tail;
    }

}
