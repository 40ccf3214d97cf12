// Stand-in for the game's ClientboundBossEventPacket (net.minecraft.network.protocol.game): adds, updates or removes
// one boss bar on a client. The stand-in carries the bar's whole state with each add or update.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

public record ClientboundBossEventPacket(Operation operation, UUID id, Component name, float progress,
                                         BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) implements Packet<Object> {
    public enum Operation {
        ADD, UPDATE, REMOVE
    }

    private static ClientboundBossEventPacket of(Operation operation, BossEvent event) {
        return new ClientboundBossEventPacket(operation, event.getId(), event.getName(), event.getProgress(),
                event.getColor(), event.getOverlay());
    }

    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        return of(Operation.ADD, event);
    }

    public static ClientboundBossEventPacket createUpdatePacket(BossEvent event) {
        return of(Operation.UPDATE, event);
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(Operation.REMOVE, id, null, 0.0F, null, null);
    }
}
