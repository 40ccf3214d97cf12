package net.lannetra.coolcatcanvas.internal.client.armature;

import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaArmatures;
import net.lannetra.coolcatcore.api.event.v2.client.ClientPlayerEvents;

/**
 * Client-side setup of the armature system.
 */
public final class ArmatureClient {

    private ArmatureClient() {
    }

    public static void init() {
        // Animator instances belong to the world being left.
        ClientPlayerEvents.LEAVE.register(player -> ArmatureInstances.clear());
        ArmatureVfx.init();
        VanillaArmatures.init();
    }
}
