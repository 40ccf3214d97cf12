package net.lannetra.coolcatcanvas.api.client.cutscene;

import java.util.Set;

import net.lannetra.coolcatcanvas.api.cutscene.Cutscene;
import net.lannetra.coolcatcanvas.internal.client.cutscene.CutsceneManager;
import net.lannetra.coolcatcanvas.internal.client.cutscene.editor.CutsceneEditor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Client-side cutscene control: registration, playback, stopping, and the in-game editor. */
public final class Cutscenes {
	private Cutscenes() {}

	// Registration and lookup

	public static void register(ResourceLocation id, Cutscene cutscene) { CutsceneManager.register(id, cutscene); }

	public static void unregister(ResourceLocation id) { CutsceneManager.unregister(id); }

	public static @Nullable Cutscene get(ResourceLocation id) { return CutsceneManager.get(id); }

	public static Set<ResourceLocation> ids() { return CutsceneManager.ids(); }

	// Playback

	/** Plays a registered cutscene. */
	public static @Nullable CutscenePlayback play(ResourceLocation id) {
		// Registered plays pass no origin and yaw 0. The result is nullable, so callers check it
		// before use.
		return CutsceneManager.play(id, null, 0, false);
	}

	/** Plays an anonymous cutscene. */
	public static @Nullable CutscenePlayback play(Cutscene cutscene) {
		// Anonymous plays pass a null id, which is what CutscenePlayback.id() then reports.
		return CutsceneManager.play(null, cutscene, null, 0, false);
	}

	/** Plays a registered cutscene anchored at the given world position and yaw. */
	public static @Nullable CutscenePlayback playAt(ResourceLocation id, Vec3 origin, float originYaw) {
		// Same as play(id) but with the caller's origin and yaw in place of null and 0.
		return CutsceneManager.play(id, origin, originYaw, false);
	}

	/** Plays an anonymous cutscene anchored at the given world position and yaw. */
	public static @Nullable CutscenePlayback playAt(Cutscene cutscene, Vec3 origin, float originYaw) {
		return CutsceneManager.play(null, cutscene, origin, originYaw, false);
	}

	/** The cutscene currently playing, or null. */
	public static @Nullable CutscenePlayback current() { return CutsceneManager.current(); }

	/**
	 * True whenever the manager holds a current playback.
	 */
	public static boolean isPlaying() { return CutsceneManager.current() != null; }

	/** Stops the current cutscene — a no-op when nothing plays. */
	public static void stop() {
		// Read once into a local so the null check and the stop act on the same playback.
		CutscenePlayback playback = CutsceneManager.current();
		if (playback != null) playback.stop();
	}

	// Editor

	/** Opens the in-game cutscene editor. */
	public static void openEditor() { CutsceneEditor.open(); }
}
