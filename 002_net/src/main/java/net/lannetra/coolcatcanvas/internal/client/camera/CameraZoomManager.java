package net.lannetra.coolcatcanvas.internal.client.camera;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Client-side camera zoom.
 *
 * <p>The zoom eases from its current value toward a target every tick, and is
 * interpolated between ticks for the field of view. {@link #sensitivity} scales
 * the mouse down by the current zoom.
 */
public final class CameraZoomManager {

    /** The largest zoom factor that can be set. */
    private static final float MAX = 64.0F;
    /** The zoom factor being eased toward; {@code 1.0} is no zoom. */
    private static float target = 1.0F;
    /**
     * Kept equal to target once close enough, so the zoom can land exactly on 1.0 again.
     */
    private static float current = 1.0F;
    private static float previous = 1.0F;

    /**
     * Whether the scroll wheel currently zooms.
     *
     * <p>Opt-in: when unset, the wheel is never claimed.
     */
    @Nullable
    private static BooleanSupplier scrollActive;
    private static float scrollMin = 1.0F;
    private static float scrollMax = 4.0F;
    private static float scrollStep = 0.5F;

    /** The fraction of the remaining gap closed in each tick. */
    private static float ease = 0.35F;

    private CameraZoomManager() {
    }

    public static void set(float factor) {
        // Values below 1.0 would widen the view, so the zoom never goes under no zoom.
        target = Mth.clamp(factor, 1.0F, MAX);
    }

    /**
     * Per tick: {@code 1.0} snaps at once, small values trail a long way
     * behind. Clamped to {@code 0.01..1.0}.
     */
    public static void ease(float perTick) {
        ease = Mth.clamp(perTick, 0.01F, 1.0F);
    }

    /** Where the zoom is heading; {@link #current} is where it has got to. */
    public static float target() {
        return target;
    }

    public static float current() {
        return current;
    }

    /**
     * Hands the scroll wheel to a camera.
     *
     * <p>While {@code active} reports true, each wheel notch moves the target
     * by {@code step}, kept between {@code min} and {@code max}.
     */
    public static void scroll(@Nullable BooleanSupplier active, float min, float max, float step) {
        scrollActive = active;
        // The minimum is floored at 1.0, the maximum is never below the minimum, and steps under
        // 0.01 are raised to it.
        scrollMin = Math.max(1.0F, min);
        scrollMax = Math.max(scrollMin, max);
        scrollStep = Math.max(0.01F, step);
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft.level == null) {
            // A zoom does not survive leaving the world.
            previous = current = target = 1.0F;
            return;
        }
        previous = current;
        // At 0.35, going from 1.0 to 4.0 puts current at 2.05 after one tick.
        current += (target - current) * ease;
        if (Math.abs(target - current) < 0.002F) {
            // Snapping to the target ends the easing. Without it, current would only approach the
            // target, and active() would never turn false after a return to 1.0.
            current = target;
        }
    }

    public static boolean active() {
        // Checks previous too, so the tick after reaching 1.0 still interpolates out of the zoom.
        return current != 1.0F || previous != 1.0F;
    }

    /** The zoom interpolated between the last two ticks. */
    private static float at(float partial) {
        return Mth.lerp(partial, previous, current);
    }

    /** Narrows {@code vanilla} by the zoom. */
    public static float fov(float vanilla, float partialTick) {
        float zoom = at(partialTick);
        if (zoom == 1.0F) {
            return vanilla;
        }
        double half = Math.toRadians(vanilla * 0.5);
        // Divides the tangent of the half-angle, so objects appear zoom times larger. For 70
        // degrees at zoom 2: tan 35° is 0.700, halved to 0.350, whose arctangent is 19.3°, giving
        // 38.6° rather than 35°.
        return (float) Math.toDegrees(2.0 * Math.atan(Math.tan(half) / zoom));
    }

    /** How the mouse should be scaled so the world turns only as fast as the field narrowed. */
    public static double sensitivity() {
        // Uses the last tick's value, not the interpolated one.
        return 1.0 / current;
    }

    /**
     * Turns a wheel notch into a zoom step, or says it was not ours to take.
     *
     * @return {@code true} when the notch zoomed and must not also change slot
     */
    public static boolean onScroll(double amount) {
        Minecraft minecraft = Minecraft.getInstance();
        // Never claimed with a screen open or without a player, so menus and the hotbar keep their
        // scrolling.
        if (scrollActive == null || amount == 0.0 || minecraft.gui.screen() != null || minecraft.player == null) {
            return false;
        }
        boolean held;
        try {
            held = scrollActive.getAsBoolean();
        } catch (RuntimeException bad) {
            // A failing supplier stops claiming the wheel.
            scrollActive = null;
            return false;
        }
        if (!held) {
            return false;
        }
        // Only the sign counts, so one event moves one step however large the reported amount.
        target = Mth.clamp(target + (float) Math.signum(amount) * scrollStep, scrollMin, scrollMax);
        return true;
    }
}
