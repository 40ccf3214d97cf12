package net.lannetra.coolcatcanvas.internal.client.armature;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Map;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureTrail;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxFrame;
import net.lannetra.coolcatcanvas.api.client.vfx.WorldVfx;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;

/** One {@link WorldVfx} callback that draws every tracked {@link ArmatureTrail}. */
public final class ArmatureVfx {

    /** Live trails. Weak keys so a dropped trail stops rendering with it. */
    private static final Map<ArmatureTrail, Boolean> TRAILS = new MapMaker().weakKeys().makeMap();

    private ArmatureVfx() {}

    /** Register the trail callback. */
    public static void init() {
        WorldVfx.register(CoolCatCanvas.rl("armature_trails"), ArmatureVfx::render);
    }

    public static void track(ArmatureTrail trail) {
        TRAILS.put(trail, Boolean.TRUE);
    }

    private static void render(VfxFrame frame) {
        // Skips the snapshot allocation on frames with nothing tracked.
        if (TRAILS.isEmpty()) return;
        long now = frame.level().method_8510();
        // Iterates a snapshot so tracking a trail during drawing cannot disturb the loop. The copy
        // also holds strong references, so no key is collected mid-frame.
        for (ArmatureTrail trail : new ArrayList<>(TRAILS.keySet())) {
            // Stale trails are skipped but not removed; they leave the map only once garbage
            // collected.
            if (trail.fresh(now)) {
                frame.draw(trail.material()).trail(trail.trail(), trail.width(), trail.headColor(), trail.tailColor());
            }
        }
    }
}
