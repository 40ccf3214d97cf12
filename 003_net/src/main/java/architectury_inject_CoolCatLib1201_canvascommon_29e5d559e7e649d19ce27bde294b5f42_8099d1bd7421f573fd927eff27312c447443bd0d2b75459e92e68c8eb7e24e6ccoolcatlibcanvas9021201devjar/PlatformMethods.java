/*
 * Reports the platform target of this build as one fixed string.
 */
package architectury_inject_CoolCatLib1201_canvascommon_29e5d559e7e649d19ce27bde294b5f42_8099d1bd7421f573fd927eff27312c447443bd0d2b75459e92e68c8eb7e24e6ccoolcatlibcanvas9021201devjar;

//
//  ---------------------------------------------
//  WARNING!!! THIS CLASS IS AUTO GENERATED!!!!!!
//  ---------------------------------------------
//

public final class PlatformMethods {
    public static String getCurrentTarget() {
        // No state or input is read, so every call returns the same value.
        return "forge";
    }
}
