// Stand-in for the game's DataFixTypes (net.minecraft.util.datafix): which data fixer upgrades saved data.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL,
    PLAYER,
    SAVED_DATA_COMMAND_STORAGE
}
