// Stand-in for the game's ClientboundOpenScreenPacket (net.minecraft.network.protocol.game): opens a menu's screen
// on the client; the stand-in carries Forge's extra data with it.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, byte[] extraData) implements Packet<Object> {
}
