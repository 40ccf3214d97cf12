package net.lannetra.coolcatcanvas.internal.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.gui.placement.GuiArea;

import org.joml.Matrix4f;

/** Collects the pixel rects one frame draws, in screen space, bucketed by phase: HUD, screen,
 * or nothing (no recording). The previous frame's rects stay available through {@link #hud()}
 * and {@link #screen()}. Draws that should not count are excluded via {@link #pause()}. */
public final class GuiAreaRecorder {

    public enum Phase { NONE, HUD, SCREEN }

    private static Phase phase = Phase.NONE;
    /** Any {@link #pause()} not yet resumed suppresses recording. */
    private static int paused;
    private static List<GuiArea> hud = new ArrayList<>();
    private static List<GuiArea> screen = new ArrayList<>();

    /** Last completed frame's regions. */
    private static List<GuiArea> lastHud = List.of();
    private static List<GuiArea> lastScreen = List.of();

    private GuiAreaRecorder() {
    }

    /** Returns the previous phase; pass it back to {@link #end} so phases can nest. */
    public static Phase begin(Phase now) {
        Phase was = phase;
        phase = now;
        return was;
    }

    public static void end(Phase was) {
        phase = was;
    }

    public static void pause() {
        paused++;
    }

    /**
     * An unmatched resume is ignored, so the depth never goes below zero. A pause that is never
     * resumed is cleared by endFrame.
     */
    public static void resume() {
        if (paused > 0) {
            paused--;
        }
    }

    /** True while a phase other than {@link Phase#NONE} is active and recording is not paused. */
    public static boolean isRecording() {
        return phase != Phase.NONE && paused == 0;
    }

    /** Records one drawn rect in gui coordinates. */
    public static void record(int x, int y, int width, int height) {
        // Empty or inverted rects are dropped, including transformed quads that round to zero
        // size.
        if (!isRecording() || width <= 0 || height <= 0) {
            return;
        }
        GuiArea area = new GuiArea(x, y, width, height, GuiArea.Kind.DRAWN);
        (phase == Phase.HUD ? hud : screen).add(area);
    }

    /** Records a quad under {@code pose} as its screen-space AABB. Rotated quads over-report
     * by their bounding box. */
    public static void record(Matrix4f pose, float x1, float y1, float x2, float y2) {
        if (!isRecording()) {
            return;
        }
        // Only the x and y rows of the pose are used, with z taken as 0. All four corners are
        // transformed so that rotated or flipped quads still get the right bounds.
        float ax = pose.m00() * x1 + pose.m10() * y1 + pose.m30();
        float ay = pose.m01() * x1 + pose.m11() * y1 + pose.m31();
        float bx = pose.m00() * x2 + pose.m10() * y1 + pose.m30();
        float by = pose.m01() * x2 + pose.m11() * y1 + pose.m31();
        float cx = pose.m00() * x1 + pose.m10() * y2 + pose.m30();
        float cy = pose.m01() * x1 + pose.m11() * y2 + pose.m31();
        float dx = pose.m00() * x2 + pose.m10() * y2 + pose.m30();
        float dy = pose.m01() * x2 + pose.m11() * y2 + pose.m31();
        // Example: a pose translated by (10, 5) maps the quad (0,0)-(3.5,2.2) to
        // (10,5)-(13.5,7.2). Rounding outward records it at x 10, y 5 as 4×3.
        int left = (int) Math.floor(Math.min(Math.min(ax, bx), Math.min(cx, dx)));
        int top = (int) Math.floor(Math.min(Math.min(ay, by), Math.min(cy, dy)));
        int right = (int) Math.ceil(Math.max(Math.max(ax, bx), Math.max(cx, dx)));
        int bottom = (int) Math.ceil(Math.max(Math.max(ay, by), Math.max(cy, dy)));
        record(left, top, right - left, bottom - top);
    }

    /** Seals this frame: freezes both buckets into {@link #hud}/{@link #screen} and resets the
     * phase and pause depth. */
    public static void endFrame() {
        // The copies must be taken before the clears, because the buckets are reused for the next
        // frame. Readers keep an unmodifiable snapshot.
        lastHud = List.copyOf(hud);
        lastScreen = List.copyOf(screen);
        hud.clear();
        screen.clear();
        // Resetting the phase and pause depth keeps a missed end or resume from carrying into the
        // next frame.
        phase = Phase.NONE;
        paused = 0;
    }

    public static List<GuiArea> hud() {
        return lastHud;
    }

    public static List<GuiArea> screen() {
        return lastScreen;
    }
}
