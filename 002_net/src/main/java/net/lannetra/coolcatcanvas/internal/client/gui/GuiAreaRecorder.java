package net.lannetra.coolcatcanvas.internal.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.gui.placement.GuiArea;
import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * Internal collector for the {@link GuiArea}s that a frame draws in each render context, and
 * the snapshot of the last completed frame.
 *
 * <p>HUD and screen areas are collected separately, and recording only happens while a phase
 * declared through {@link #begin} is open.
 */
public final class GuiAreaRecorder {
    /** Which context a draw call belongs to, declared by the render entry points. */
    public enum Phase {
        /** Outside of any recording phase: draws are skipped. */
        NONE,
        /** HUD frame. */
        HUD,
        /** Screen frame. */
        SCREEN
    }

    /** The phase the current draw call belongs to. */
    private static Phase phase = Phase.NONE;
    /** The depth of {@link #pause} calls; recording is off while above zero. */
    private static int paused = 0;

    /** Areas recorded so far in the current frame, split by phase. */
    private static List<GuiArea> hud = new ArrayList<>();
    /**
     * Any phase other than NONE or HUD records here, so SCREEN areas land in this list.
     */
    private static List<GuiArea> screen = new ArrayList<>();

    /** The areas recorded in the last completed frame per phase. */
    private static List<GuiArea> lastHud = List.of();
    /**
     * Snapshots are immutable copies, so a list handed out by hud() or screen() never changes when
     * later frames are recorded.
     */
    private static List<GuiArea> lastScreen = List.of();

    private GuiAreaRecorder() {}

    /**
     * Opens a recording phase, returning the phase it replaces.
     *
     * <p>Callers should pair it with {@link #end(Phase)}.
     *
     * @param now the phase starting now.
     * @return the phase to hand back to {@link #end(Phase)}.
     */
    public static Phase begin(Phase now) {
        // Handing back the replaced phase lets nested begin/end pairs restore the outer phase
        // instead of dropping to NONE.
        Phase was = phase;
        phase = now;
        return was;
    }

    /** Closes the phase started by the matching {@link #begin}. */
    public static void end(Phase was) {
        phase = was;
    }

    /**
     * Opens one recording pause. Callers pair this with {@link #resume}.
     */
    public static void pause() {
        paused++;
    }

    /** Closes one pause opened by {@link #pause}. */
    public static void resume() {
        // Clamped at zero, so an unmatched resume cannot cancel a later pause in advance.
        if (paused > 0) paused--;
    }

    /**
     * Records one drawn rectangle in the current frame, unless no phase is open, recording is
     * paused, or the rectangle is empty.
     *
     * @param bounds the drawn rectangle; possibly {@code null} or zero-sized.
     */
    public static void record(ScreenRectangle bounds) {
        Phase current = phase;
        // The phase is read once, so the routing below uses the same value as this check.
        if (current == Phase.NONE || paused > 0) return;
        // A zero or negative width or height is dropped, so the snapshots only hold areas with a
        // positive size.
        if (bounds == null || bounds.width() <= 0 || bounds.height() <= 0) return;
        GuiArea area = new GuiArea(bounds.left(), bounds.top(), bounds.width(), bounds.height(), GuiArea.Kind.DRAWN);
        (current == Phase.HUD ? hud : screen).add(area);
    }

    /**
     * Publishes the frame's recordings per phase and clears for the next one, also resetting the
     * open phase and any pauses.
     *
     * <p>Empty phases are published as empty snapshots, replacing the previous frame's areas.
     */
    public static void endFrame() {
        // The copies are taken before the clear below, so clearing the working lists leaves the
        // published snapshots intact.
        lastHud = List.copyOf(hud);
        lastScreen = List.copyOf(screen);
        hud.clear();
        screen.clear();
        // A begin or pause left open in this frame does not carry over into the next one.
        phase = Phase.NONE;
        paused = 0;
    }

    /**
     * The areas drawn during the last completed HUD frame. Updated once per frame.
     */
    public static List<GuiArea> hud() {
        return lastHud;
    }

    /**
     * The areas drawn during the last completed screen frame. Updated once per frame.
     */
    public static List<GuiArea> screen() {
        return lastScreen;
    }
}
