/*
 * Reports the platform this build targets; getCurrentTarget always returns the fixed string
 * "fabric".
 */
package architectury_inject_CoolCatLib2612_canvascommon_2adec537bdb64627a79f4df0e0599286_8eaf2829119a204d08d93ff65ccdadc35473627f1290e1f9c339c7a7ff989daccoolcatlibcanvas9012612devjar;

@SuppressWarnings("SpellCheckingInspection")
public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
