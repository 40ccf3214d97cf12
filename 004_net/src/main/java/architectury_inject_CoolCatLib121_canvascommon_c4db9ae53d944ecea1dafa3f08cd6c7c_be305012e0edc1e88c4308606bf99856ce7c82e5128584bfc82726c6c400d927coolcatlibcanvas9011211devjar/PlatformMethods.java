/*
 * Reports the current platform target through one static method with a fixed answer.
 */
package architectury_inject_CoolCatLib121_canvascommon_c4db9ae53d944ecea1dafa3f08cd6c7c_be305012e0edc1e88c4308606bf99856ce7c82e5128584bfc82726c6c400d927coolcatlibcanvas9011211devjar;

public final class PlatformMethods {
    
    public static String getCurrentTarget() {
        // Always "fabric"; nothing is detected at runtime.
        return "fabric";
    }
}
