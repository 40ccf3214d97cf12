package net.lannetra.coolcatcanvas.internal.bossbar;

import net.lannetra.coolcatcanvas.internal.client.bossbar.BossBarClient;
import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.coolcatcore.api.network.PacketContext;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;

public final class BossBarNetwork {
    private BossBarNetwork() {
    }

    public static void init() {
        // The handler passes the message to context.queue rather than calling the client directly.
        Network.registerClientbound(BossBarStylePayload.TYPE,
            BossBarStylePayload.STREAM_CODEC,
        (BossBarStylePayload message, PacketContext context) -> context.queue(() -> BossBarClient.onStyle(message)));
    }

    /**
     * Sent only when the bar has a style and the player can receive the payload.
     *
     * @param event  the styled bar being synced
     * @param player the player to sync it to
     */
    public static void send(final ServerBossEvent event, final ServerPlayer player) {
        // Every ServerBossEvent passed here must also implement StyledBossEvent, or this cast
        // throws.
        StyledBossEvent styled = (StyledBossEvent) event;
        // Unstyled bars send nothing; vanilla's own sync of the bar is all the client gets.
        if (styled.coolcatlib$style() == null || !Network.canPlayerReceive(player, BossBarStylePayload.TYPE)) {
            return;
        }

        Network.sendToPlayer(player, new BossBarStylePayload(
            event.getId(),
            styled.coolcatlib$style(),
            styled.coolcatlib$entityId()
        ));
    }
}
