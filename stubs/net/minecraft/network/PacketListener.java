// Stand-in for the game's PacketListener (net.minecraft.network): what handles the packets a connection receives.
package net.minecraft.network;

public interface PacketListener {
}
