// Stand-in for Forge's NetworkDirection (net.minecraftforge.network): which way a payload travels.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT,
    CONFIGURATION_TO_CLIENT
}
