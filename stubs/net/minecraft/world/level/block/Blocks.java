// Stand-in for the game's Blocks (net.minecraft.world.level.block): only the blocks CoolCatLib names, and the dirt
// farmland turns to.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block();
    public static final Block DIRT = new Block();

    private Blocks() {
    }
}
