package net.lannetra.coolcatcanvas.api.client.cutscene;

import java.util.function.Consumer;

import net.lannetra.coolcatcanvas.api.cutscene.CameraPose;
import net.lannetra.coolcatcanvas.api.cutscene.Cutscene;
import net.lannetra.coolcatcanvas.api.cutscene.CutsceneEndReason;
import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

/** A cutscene that is playing, paused, or stopped. */
public interface CutscenePlayback {
	Cutscene cutscene();

	/** The id the cutscene was registered under, or null for an anonymous play. */
	@Nullable ResourceLocation id();

	/**
	 * Must be in the same unit as cutscene().duration(), since progress() divides one by the
	 * other.
	 */
	float time();

	default float progress() {
		// Capped at 1, so a time past the duration still reads as complete; no lower bound is
		// applied.
		return Math.min(1, time() / cutscene().duration());
	}

	/** True while the cutscene is running. */
	boolean isActive();

	boolean isPaused();

	void pause();

	void resume();

	void seek(float time);

	/** The playback speed. */
	float speed();

	void setSpeed(float speed);

	/** Stops the cutscene. */
	void stop();

	/** Skips the cutscene. */
	void skip();

	/** Adds a listener called when the cutscene ends. */
	CutscenePlayback onEnd(Consumer<CutsceneEndReason> listener);

	/** The camera pose the cutscene produces right now. */
	CameraPose pose();
}
