// Stand-in for the game's ClientboundSectionBlocksUpdatePacket (net.minecraft.network.protocol.game): only the target
// of the program's accessor mixin; nothing in the program builds or reads one.
package net.minecraft.network.protocol.game;

public class ClientboundSectionBlocksUpdatePacket {
}
