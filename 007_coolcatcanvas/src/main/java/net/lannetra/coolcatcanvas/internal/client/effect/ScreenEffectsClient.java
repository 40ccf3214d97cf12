package net.lannetra.coolcatcanvas.internal.client.effect;

import net.lannetra.coolcatcanvas.internal.effect.ScreenEffectPayload;
import net.lannetra.coolcatcore.api.event.v2.client.ClientPlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientTickEvents;

/**
 * The client side of screen effects: ticks the running ones, ends them with the world, and handles the
 * server's requests.
 */
public final class ScreenEffectsClient {
    private ScreenEffectsClient() {}

    public static void init() {
        ClientTickEvents.END.register(minecraft -> ScreenEffectManager.tick());
        ClientPlayerEvents.LEAVE.register(player -> ScreenEffectManager.stopAll());
    }

    public static void handle(ScreenEffectPayload payload) {
        if (payload.stop()) {
            ScreenEffectManager.stop(payload.shader());
        } else {
            ScreenEffectManager.start(payload.shader(), payload.scope());
        }
    }
}
