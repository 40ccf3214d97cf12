// Stand-in for the game's CrafterBlock (net.minecraft.world.level.block): the crafter.
package net.minecraft.world.level.block;

import java.util.Optional;

import net.lannetra.coolcatcore.api.event.v2.common.RecipeEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeCache;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CrafterBlock extends Block {
    private static final RecipeCache RECIPE_CACHE = new RecipeCache();

    public static Optional<RecipeHolder<CraftingRecipe>> getPotentialResults(Level level, CraftingInput input) {
        return RECIPE_CACHE.get(level, input);
    }

    /** Crafts the grid's recipe and drops the result above the crafter (the game ejects it and uses up the grid). */
    protected void dispenseFrom(BlockState state, ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof CrafterBlockEntity crafter) {
            CraftingInput input = crafter.asCraftInput();
            Optional<RecipeHolder<CraftingRecipe>> optional = getPotentialResults(level, input);
            if (optional.isPresent()) {
                ItemStack itemstack = optional.get().value().assemble(input, level.registryAccess());
                // CoolCatLib's CrafterBlockMixin, where assemble's result is stored: a CRAFT_RESULT listener may replace it.
                if (!itemstack.isEmpty() && RecipeEvents.CRAFT_RESULT.hasListeners()) {
                    itemstack = RecipeEvents.CRAFT_RESULT.invoker().onCraftResult(null, optional.get(), input, itemstack)
                            .getInterrupt().orElse(itemstack);
                }
                popResource(level, pos.above(), itemstack);
            }
        }
    }
}
