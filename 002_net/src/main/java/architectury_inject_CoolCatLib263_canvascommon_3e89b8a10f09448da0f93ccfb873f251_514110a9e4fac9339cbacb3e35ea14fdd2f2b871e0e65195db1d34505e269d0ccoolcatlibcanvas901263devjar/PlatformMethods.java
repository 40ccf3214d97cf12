/*
 * Supplies the platform target name as a fixed string; getCurrentTarget always returns "fabric".
 */
package architectury_inject_CoolCatLib263_canvascommon_3e89b8a10f09448da0f93ccfb873f251_514110a9e4fac9339cbacb3e35ea14fdd2f2b871e0e65195db1d34505e269d0ccoolcatlibcanvas901263devjar;

public final class PlatformMethods{

	public static String getCurrentTarget(){
		return "fabric";
	}
}
