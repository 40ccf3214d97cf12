/*
 * Registers the three clientbound visual-effect payloads. Generic effects go to
 * VfxManager.playEffect as an id plus params. Shake and rift payloads are handed whole to
 * VfxClientPackets. None of the handlers uses the network context.
 */
package net.lannetra.coolcatcanvas.internal.vfx;

import net.lannetra.coolcatcanvas.internal.client.vfx.VfxClientPackets;
import net.lannetra.coolcatcanvas.internal.client.vfx.VfxManager;
import net.lannetra.coolcatcore.api.network.Network;

public final class VfxNetwork {
    private VfxNetwork() {}

    public static void init() {
        Network.registerClientbound(VfxPayload.TYPE, VfxPayload.STREAM_CODEC,
            (payload, context) -> VfxManager.playEffect(payload.effect(), payload.params()));
        Network.registerClientbound(ShakePayload.TYPE, ShakePayload.STREAM_CODEC,
            (payload, context) -> VfxClientPackets.shake(payload));
        Network.registerClientbound(RiftPayload.TYPE, RiftPayload.STREAM_CODEC,
            (payload, context) -> VfxClientPackets.rift(payload));
    }
}
