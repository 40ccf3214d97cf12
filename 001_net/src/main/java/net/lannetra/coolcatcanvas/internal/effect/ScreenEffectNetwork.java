package net.lannetra.coolcatcanvas.internal.effect;

import net.lannetra.coolcatcanvas.api.client.effect.ScreenEffectScope;
import net.lannetra.coolcatcanvas.internal.client.effect.ScreenEffectsClient;
import net.lannetra.coolcatcore.api.network.Network;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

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

    /** @return {@code false} without sending when the player's client cannot receive screen effects. */
    public static boolean start(ServerPlayer player, ResourceLocation shader, ScreenEffectScope scope) {
        if (!Network.canPlayerReceive(player, ScreenEffectPayload.TYPE)) return false;
        Network.sendToPlayer(player, new ScreenEffectPayload(shader, scope, false));
        return true;
    }

    /** Stops the effect {@code shader} on the player's client, in any scope. */
    public static void stop(ServerPlayer player, ResourceLocation shader) {
        if (Network.canPlayerReceive(player, ScreenEffectPayload.TYPE)) {
            Network.sendToPlayer(player, new ScreenEffectPayload(shader, ScreenEffectScope.SCREEN, true));
        }
    }
}
