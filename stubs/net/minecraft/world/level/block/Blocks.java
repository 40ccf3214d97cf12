// Stand-in for the game's Blocks (net.minecraft.world.level.block): only the blocks CoolCatLib names.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block();

    private Blocks() {
    }
}
