/*
 * Reports the current platform target by returning a fixed constant, with no runtime detection.
 */
package architectury_inject_CoolCatLib121_common_c502bff9762b40dbaa9f5e07241084e0_d688ea803317f7d051465e0fa0448c3e7a7bf4ccb5b8884cc057df7dbdc3b464coolcatlib9011211devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "forge";
    }
}
