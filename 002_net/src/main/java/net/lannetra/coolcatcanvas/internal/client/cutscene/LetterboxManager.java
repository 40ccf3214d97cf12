package net.lannetra.coolcatcanvas.internal.client.cutscene;

import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.minecraft.util.Mth;

/// The cinematic letterbox, on its own: bars sliding in, holding, and sliding out.
///
/// The bars keep a view of the given aspect ratio, hiding the overflow. When a cutscene draws
/// bars too, the thicker of the two shows.
public final class LetterboxManager {

    /**
     * Used until the first call to show sets a ratio.
     */
    private static float aspect = 2.39F;

    private static boolean shown;
    private static float from;
    private static float amount;
    private static float oldAmount;
    private static int age;
    private static int ticks;

    private LetterboxManager() {}

    /// Shows the bars at the given ratio, sliding in over `slideIn` ticks.
    public static void show(float ratio, int slideIn) {
        aspect = ratio;
        slide(true, slideIn);
    }

    /// Slides the bars back out over `slideOut` ticks.
    public static void hide(int slideOut) {
        slide(false, slideOut);
    }

    private static void slide(boolean show, int runTicks) {
        shown = show;
        // Starting from the current amount lets a reversal mid-slide continue from where the bars
        // are, without a jump.
        from = amount;
        age = 0;
        ticks = Math.max(0, runTicks);
        // Setting oldAmount as well snaps the bars without an interpolated frame in between.
        if (ticks == 0) amount = oldAmount = show ? 1 : 0;
    }

    /// Whether the bars are showing or sliding in.
    public static boolean isShown() {
        return shown;
    }

    static void reset() {
        shown = false;
        amount = oldAmount = 0;
        ticks = 0;
    }

    static void tick() {
        oldAmount = amount;
        float target = shown ? 1 : 0;
        if (age < ticks) {
            age++;
            // age runs from 1 to ticks here, so ticks is never 0 in the division, and the last
            // step lands exactly on the target.
            amount = Mth.lerp(Easing.SINE_IN_OUT.apply(age / (float) ticks), from, target);
        } else {
            amount = target;
        }
    }

    static float amount(float partialTick) {
        return Mth.lerp(partialTick, oldAmount, amount);
    }

    static float aspect() {
        return aspect;
    }
}
