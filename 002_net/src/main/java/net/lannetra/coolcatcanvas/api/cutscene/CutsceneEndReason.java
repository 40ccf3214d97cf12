package net.lannetra.coolcatcanvas.api.cutscene;

/**
 * Why a cutscene ended.
 */
public enum CutsceneEndReason {

    /** Played to its end. */
    FINISHED,

    /** The player skipped it. */
    SKIPPED,

    /** Stopped deliberately. */
    STOPPED,

    /** Another cutscene took its place. */
    REPLACED,

    /** The player left the world mid-shot. */
    LEFT_WORLD;

    /** True when the cutscene played out rather than being cut short. */
    public boolean completed() {
        // Skipped, stopped, replaced and left-world endings all count as cut short.
        return this == FINISHED;
    }
}
