// Stand-in for the game's BlockColors (net.minecraft.client.color.block): the block tints; the stand-in game has none.
package net.minecraft.client.color.block;

public class BlockColors {
    public static BlockColors createDefault() {
        return new BlockColors();
    }
}
