// Stand-in for the game's AbstractFurnaceBlockEntity (net.minecraft.world.level.block.entity): a furnace's block
// entity: its input, fuel and result slots.
package net.minecraft.world.level.block.entity;

import net.lannetra.coolcatcore.internal.event.RecipeMatching;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BlockEntity implements Container {
    private final SimpleContainer items = new SimpleContainer(3);

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public int getContainerSize() {
        return items.getContainerSize();
    }

    public ItemStack getItem(int slot) {
        return items.getItem(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        items.setItem(slot, stack);
    }

    /** Smelts the input into an empty result slot in one tick (the game burns fuel for the recipe's cooking time). */
    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity blockEntity) {
        // CoolCatLib's AbstractFurnaceBlockEntityMixin, at the head: the matching below is this furnace's.
        RecipeMatching.enter(blockEntity, null);
        SingleRecipeInput input = new SingleRecipeInput(blockEntity.getItem(0));
        if (blockEntity.getItem(2).isEmpty()) {
            ((ServerLevel) level).getServer().getRecipeManager().getRecipeFor(RecipeType.SMELTING, input, level)
                    .ifPresent(recipe -> {
                        blockEntity.setItem(2, recipe.value().assemble(input, level.registryAccess()));
                        blockEntity.setItem(0, ItemStack.EMPTY);
                    });
        }
        // CoolCatLib's AbstractFurnaceBlockEntityMixin, at the return.
        RecipeMatching.exit();
    }

    private static int getTotalCookTime(Level level, AbstractFurnaceBlockEntity furnace) {
        return 200;
    }
}
