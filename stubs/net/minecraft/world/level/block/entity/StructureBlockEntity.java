// Stand-in for the game's StructureBlockEntity (net.minecraft.world.level.block.entity): the structure block at a game
// test's corner; the structure starts at its offset.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public class StructureBlockEntity extends BlockEntity {
    private final ResourceLocation structureName;
    /**
     * Fixed here at the game's default; the game's can be changed.
     */
    private final BlockPos structurePos = new BlockPos(0, 1, 0);

    public StructureBlockEntity(BlockPos pos, ResourceLocation structureName) {
        super(null, pos, Blocks.AIR.defaultBlockState());
        this.structureName = structureName;
    }

    public ResourceLocation getStructureName() {
        return structureName;
    }

    public BlockPos getStructurePos() {
        return structurePos;
    }
}
