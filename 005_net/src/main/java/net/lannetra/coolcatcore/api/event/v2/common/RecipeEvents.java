/*
 * Declares two recipe events whose combiners stop at the first listener that interrupts. MATCH
 * returns that listener's EventResult, or PASS if none interrupts. CRAFT_RESULT does the same with
 * EventResultHolder<ItemStack>, so the first interrupting holder wins. Listeners after the
 * interrupting one are never called.
 */
package net.lannetra.coolcatcore.api.event.v2.common;

import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.lannetra.coolcatcore.api.event.v2.core.EventResult;
import net.lannetra.coolcatcore.api.event.v2.core.EventResultHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Events related to recipe matching and crafting results.
 */
public final class RecipeEvents {

    /** Fired while matching a recipe; can block a match. */
    public static final EventInvoker<Match> MATCH =
            EventInvoker.create(Match.class, listeners -> (level, recipe, blockEntity, player) -> {
                for (Match listener : listeners) {
                    EventResult result = listener.onMatch(level, recipe, blockEntity, player);
                    // For listeners A (PASS), B (interrupt) and C, the call returns B's result and
                    // C never runs.
                    if (result.isInterrupt()) return result;
                }
                return EventResult.PASS;
            });

    /**
     * Fired to let mods replace a recipe's output.
     */
    public static final EventInvoker<CraftResult> CRAFT_RESULT =
            EventInvoker.create(CraftResult.class, listeners -> (player, recipe, input, result) -> {
                for (CraftResult listener : listeners) {
                    // Nothing is carried between iterations, so every listener receives the
                    // original result stack, never an earlier listener's replacement.
                    EventResultHolder<ItemStack> outcome = listener.onCraftResult(player, recipe, input, result);
                    if (outcome.isInterrupt()) return outcome;
                }
                // Also returned when no listeners are registered.
                return EventResultHolder.pass();
            });

    private RecipeEvents() {}

    /** @see #MATCH */
    @FunctionalInterface
    public interface Match {
        /**
         * blockEntity and player may be null, so listeners must handle matches that come without
         * either.
         */
        EventResult onMatch(ServerLevel level, RecipeHolder<?> recipe, @Nullable BlockEntity blockEntity, @Nullable Player player);
    }

    /** @see #CRAFT_RESULT */
    @FunctionalInterface
    public interface CraftResult {
        EventResultHolder<ItemStack> onCraftResult(@Nullable Player player, RecipeHolder<?> recipe, CraftingInput input, ItemStack result);
    }
}
