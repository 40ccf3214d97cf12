// Stand-in for the game's BlockDisplayContext (net.minecraft.client.renderer.block.model): where a block model is shown.
package net.minecraft.client.renderer.block.model;

public final class BlockDisplayContext {
    private BlockDisplayContext() {
    }

    public static BlockDisplayContext create() {
        return new BlockDisplayContext();
    }
}
