// Stand-in for the game's BlockEntityType (net.minecraft.world.level.block.entity): a kind of block entity.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<BlockEntity> CHEST = new BlockEntityType<>();
}
