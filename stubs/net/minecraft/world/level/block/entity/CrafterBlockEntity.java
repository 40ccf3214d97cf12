// Stand-in for the game's CrafterBlockEntity (net.minecraft.world.level.block.entity): the crafter's grid.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.block.state.BlockState;

public class CrafterBlockEntity extends BlockEntity {
    private final List<ItemStack> items = new ArrayList<>(List.of(
            ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
            ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
            ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY));

    public CrafterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * This stub always gives the whole 3 by 3 grid, while the game's CraftingInput.of trims empty
     * edge rows and columns.
     */
    public CraftingInput asCraftInput() {
        return new CraftingInput(3, 3, List.copyOf(items));
    }
}
