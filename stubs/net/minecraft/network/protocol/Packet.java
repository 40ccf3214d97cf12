// Stand-in for the game's Packet (net.minecraft.network.protocol): something a connection carries.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
