// Stand-in for the game's ServerboundChatCommandPacket (net.minecraft.network.protocol.game): a command the player
// typed, sent to the server without its slash.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandPacket(String command) implements Packet<Object> {
}
