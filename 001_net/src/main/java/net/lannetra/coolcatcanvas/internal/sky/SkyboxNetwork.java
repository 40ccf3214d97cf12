package net.lannetra.coolcatcanvas.internal.sky;

import net.lannetra.coolcatcanvas.api.client.sky.Skybox;
import net.lannetra.coolcatcanvas.api.client.sky.Skyboxes;
import net.lannetra.coolcatcore.api.network.Network;

/**
 * Skyboxes enabled and disabled on a player's client by the server. The skybox itself is registered on the
 * client, by id.
 */
public final class SkyboxNetwork {

    private SkyboxNetwork() {
    }

    public static void init() {
        Network.registerClientbound(SkyboxPayload.TYPE, SkyboxPayload.STREAM_CODEC, (payload, context) -> {
            Skybox skybox = Skyboxes.get(payload.id()).orElse(null);
            if (skybox == null) return;
            if (payload.enable()) {
                skybox.enable(payload.ticks());
            } else {
                skybox.disable(payload.ticks());
            }
        });
    }
}
