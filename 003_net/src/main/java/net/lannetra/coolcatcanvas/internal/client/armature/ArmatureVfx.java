package net.lannetra.coolcatcanvas.internal.client.armature;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Map;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureTrail;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxFrame;
import net.lannetra.coolcatcanvas.api.client.vfx.WorldVfx;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;

/**
 * Renders the ribbon trails of every live {@link ArmatureTrail}. Trails are held weakly, so an unreferenced
 * trail stops drawing once it is collected — there is no separate remove call.
 */
public final class ArmatureVfx {
	/**
	 * Identity-keyed, so tracking the same trail twice keeps one entry. The value is never read.
	 */
	private static final Map<ArmatureTrail, Boolean> TRAILS = new MapMaker().weakKeys().makeMap();

	private ArmatureVfx() {}

	/** Registers the world hook for armature trails; call once on the client. */
	public static void init() {
		WorldVfx.register(CoolCatCanvas.rl("armature_trails"), ArmatureVfx::render);
	}

	/** Starts rendering {@code trail}; it is skipped on any frame where it is not fresh. */
	public static void track(ArmatureTrail trail) {
		TRAILS.put(trail, Boolean.TRUE);
	}

	private static void render(VfxFrame frame) {
		if (TRAILS.isEmpty()) return;
		long gameTime = frame.level().getGameTime();

		// Iterate a snapshot of the keys so the weak map may change while drawing.
		for (ArmatureTrail trail : new ArrayList<>(TRAILS.keySet())) {
			// A stale trail stays tracked and draws again on any later frame where it is fresh.
			if (!trail.fresh(gameTime)) continue;
			frame.draw(trail.material()).trail(
					trail.trail(), trail.width(), trail.headColor(), trail.tailColor());
		}
	}
}
