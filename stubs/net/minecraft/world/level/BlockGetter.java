// Stand-in for the game's BlockGetter (net.minecraft.world.level): something blocks can be read from.
package net.minecraft.world.level;

public interface BlockGetter {
}
