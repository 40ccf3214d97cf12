// Stand-in for the game's RenderShape (net.minecraft.world.level.block): how a block state is drawn.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    MODEL
}
