package net.lannetra.coolcatcanvas.internal.effect;

import net.lannetra.coolcatcanvas.internal.client.effect.ScreenEffectsClient;
import net.lannetra.coolcatcore.api.network.Network;

/**
 * Screen effects started and stopped on a player's client by the server.
 */
public final class ScreenEffectNetwork {

    private ScreenEffectNetwork() {
    }

    public static void init() {
        Network.registerClientbound(ScreenEffectPayload.TYPE, ScreenEffectPayload.STREAM_CODEC,
                (payload, context) -> ScreenEffectsClient.handle(payload));
    }
}
