// Stand-in for the game's CampfireBlockEntity (net.minecraft.world.level.block.entity): a campfire cooking items.
package net.minecraft.world.level.block.entity;

import java.util.Optional;

import net.lannetra.coolcatcore.internal.event.RecipeMatching;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class CampfireBlockEntity extends BlockEntity {
    private final SimpleContainer items = new SimpleContainer(4);

    public CampfireBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Cooks each item on the campfire in one tick, dropping the result (the game takes the recipe's cooking time). */
    public static void cookTick(Level level, BlockPos pos, BlockState state, CampfireBlockEntity blockEntity) {
        // CoolCatLib's CampfireBlockEntityMixin, at the head: the matching below is this campfire's.
        RecipeMatching.enter(blockEntity, null);
        for (int slot = 0; slot < blockEntity.items.getContainerSize(); slot++) {
            SingleRecipeInput input = new SingleRecipeInput(blockEntity.items.getItem(slot));
            if (!input.item().isEmpty()) {
                int cooked = slot;
                ((ServerLevel) level).getServer().getRecipeManager().getRecipeFor(RecipeType.CAMPFIRE_COOKING, input, level)
                        .ifPresent(recipe -> {
                            Block.popResource(level, pos, recipe.value().assemble(input, level.registryAccess()));
                            blockEntity.items.setItem(cooked, ItemStack.EMPTY);
                        });
            }
        }
        // CoolCatLib's CampfireBlockEntityMixin, at the return.
        RecipeMatching.exit();
    }

    /** The recipe an item placed on the campfire would cook by. */
    public Optional<RecipeHolder<CampfireCookingRecipe>> getCookableRecipe(ItemStack item) {
        // CoolCatLib's CampfireBlockEntityMixin, at the head: the matching below is this campfire's.
        RecipeMatching.enter(this, null);
        Optional<RecipeHolder<CampfireCookingRecipe>> recipe = ((ServerLevel) level).getServer().getRecipeManager()
                .getRecipeFor(RecipeType.CAMPFIRE_COOKING, new SingleRecipeInput(item), level);
        // CoolCatLib's CampfireBlockEntityMixin, at the return.
        RecipeMatching.exit();
        return recipe;
    }
}
