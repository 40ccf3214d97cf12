package net.lannetra.coolcatcanvas.internal.client.camera;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Purely client-side FOV zoom with a smoothed transition.
 *
 * <p>{@code 1.0} means no zoom; larger factors narrow the field of view by
 * dividing the tangent of its half angle by the factor.
 *
 * <p>The current value eases towards the target once per client tick, and the
 * field of view reads it every frame with a matching interpolation, so a
 * changed target never pops. An optional scroll wheel binding can drive the
 * target.
 */
public final class CameraZoomManager {

    private static final float MAX = 64.0F;

    private static float target = 1.0F;
    private static float current = 1.0F;
    private static float previous = 1.0F;
    private static float ease = 0.35F;

    private static @Nullable BooleanSupplier scrollActive;
    private static float scrollMin = 1.0F;
    private static float scrollMax = 4.0F;
    private static float scrollStep = 0.5F;

    private CameraZoomManager() {}

    /** Sets the target zoom factor, clamped to {@code [1, 64]}. */
    public static void set(float factor) {
        target = Mth.clamp(factor, 1.0F, MAX);
    }

    /**
     * Sets how much of the remaining distance is covered per client tick,
     * clamped to {@code [0.01, 1]}. The default is {@code 0.35}.
     */
    public static void ease(float perTick) {
        ease = Mth.clamp(perTick, 0.01F, 1.0F);
    }

    public static float target() {
        return target;
    }

    public static float current() {
        return current;
    }

    // region input

    /**
     * Enables a built-in scroll wheel binding while {@code active} returns
     * true. Each scroll notch moves the target zoom by {@code step} within
     * {@code [min, max]}. Pass a null supplier to remove it again.
     */
    public static void scroll(@Nullable BooleanSupplier active, float min, float max, float step) {
        scrollActive = active;
        // Keeps min at least 1 and max at least min, so the scroll clamp range is never inverted.
        scrollMin = Math.max(1.0F, min);
        scrollMax = Math.max(scrollMin, max);
        scrollStep = Math.max(0.01F, step);
    }

    // endregion

    // region tick and query

    /** Advances the smoothing. Runs once per client tick. */
    public static void tick(Minecraft minecraft) {
        // Without a level, all three values reset, so the next world starts unzoomed.
        if (minecraft.level == null) {
            previous = 1.0F;
            current = 1.0F;
            target = 1.0F;
            return;
        }
        previous = current;
        // Exponential easing. With target 4, current 1 and ease 0.35, one tick moves current to
        // 2.05, then 2.68. An ease of 1 jumps straight to the target.
        current += (target - current) * ease;
        // Snaps to the target once close, since easing alone never reaches it exactly. Without
        // this, active() would stay true forever after zooming back to 1.
        if (Math.abs(target - current) < 0.002F) {
            current = target;
        }
    }

    /** True while anything needs to apply the zoom to a projection matrix. */
    public static boolean active() {
        // Checks previous as well, so the frames that interpolate from the last zoom back to 1
        // still get applied.
        return current != 1.0F || previous != 1.0F;
    }

    private static float at(float partialTick) {
        return Mth.lerp(partialTick, previous, current);
    }

    /**
     * Narrows a vanilla vertical field of view (the total angle, not half of
     * it) by the current zoom factor.
     */
    public static float fov(float vanilla, float partialTick) {
        float zoom = at(partialTick);
        if (zoom == 1.0F) {
            return vanilla;
        }
        double half = Math.toRadians(vanilla * 0.5D);
        // With vanilla 70 and zoom 2, tan(35°) ≈ 0.700 is halved to 0.350, giving atan ≈ 19.3° and
        // a total of about 38.6°.
        return (float) Math.toDegrees(2.0D * Math.atan(Math.tan(half) / zoom));
    }

    /** Scales mouse-look with the zoom so aiming stays controllable. */
    public static double sensitivity() {
        // Uses the ticked value rather than the interpolated one, so zoom 4 gives a quarter of the
        // sensitivity.
        return 1.0D / current;
    }

    /**
     * Routes the mouse wheel into the zoom target. Yields to an open screen
     * and a missing player.
     *
     * @return whether the scroll was consumed
     */
    public static boolean onScroll(double amount) {
        Minecraft minecraft = Minecraft.getInstance();
        if (scrollActive == null || amount == 0.0D || minecraft.screen != null || minecraft.player == null) {
            return false;
        }
        boolean active;
        try {
            active = scrollActive.getAsBoolean();
        } catch (RuntimeException e) {
            // A throwing supplier removes the binding, so the error happens once rather than on
            // every scroll.
            scrollActive = null;
            return false;
        }
        if (!active) {
            return false;
        }
        // Only the sign of the amount counts, so each notch moves one step. A target set outside
        // the scroll range through set() snaps into the range here.
        target = Mth.clamp(target + (float) Math.signum(amount) * scrollStep, scrollMin, scrollMax);
        return true;
    }

    // endregion
}
