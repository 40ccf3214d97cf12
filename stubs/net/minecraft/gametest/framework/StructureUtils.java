// Stand-in for the game's StructureUtils (net.minecraft.gametest.framework): where a test's structure starts.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.StructureBlockEntity;

public class StructureUtils {
    public static BlockPos getStructureOrigin(StructureBlockEntity structureBlock) {
        return structureBlock.getBlockPos().offset(structureBlock.getStructurePos());
    }
}
