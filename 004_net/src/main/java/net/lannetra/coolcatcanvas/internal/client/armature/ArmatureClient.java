/*
 * Sets up client armature support: clears all armature instances when the player leaves, then
 * initialises armature effects and vanilla armatures.
 */
package net.lannetra.coolcatcanvas.internal.client.armature;

import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaArmatures;
import net.lannetra.coolcatcore.api.event.v2.client.ClientPlayerEvents;

public final class ArmatureClient {
	private ArmatureClient() {
	}

	public static void init() {
		ClientPlayerEvents.LEAVE.register(player -> ArmatureInstances.clear());
		ArmatureVfx.init();
		VanillaArmatures.init();
	}
}
