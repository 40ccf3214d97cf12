/*
 * Registers the armature command payload as clientbound, so each received payload goes to
 * ArmatureClientPackets.handle; the context is not used.
 */
package net.lannetra.coolcatcanvas.internal.armature;

import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureClientPackets;
import net.lannetra.coolcatcore.api.network.Network;

public final class ArmatureNetwork {

    private ArmatureNetwork() {
    }

    public static void init() {
        Network.registerClientbound(ArmatureCommandPayload.TYPE, ArmatureCommandPayload.STREAM_CODEC, (payload, context) -> ArmatureClientPackets.handle(payload));
    }
}
