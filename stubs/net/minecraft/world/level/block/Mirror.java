// Stand-in for the game's Mirror (net.minecraft.world.level.block): flips a structure.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK
}
