/*
 * Registers SoundFilterPayload as a clientbound packet by its TYPE and STREAM_CODEC, routing each
 * received payload to SoundFilterClientPackets.handle.
 */
package net.lannetra.coolcatcanvas.internal.sound;

import net.lannetra.coolcatcanvas.internal.client.sound.SoundFilterClientPackets;
import net.lannetra.coolcatcore.api.network.Network;

public final class SoundFilterNetwork {
    private SoundFilterNetwork() {
    }

    public static void init() {
        // The handler lambda ignores the context argument and passes only the payload on.
        Network.registerClientbound(
                SoundFilterPayload.TYPE,
                SoundFilterPayload.STREAM_CODEC,
                (payload, context) -> SoundFilterClientPackets.handle(payload)
        );
    }
}
