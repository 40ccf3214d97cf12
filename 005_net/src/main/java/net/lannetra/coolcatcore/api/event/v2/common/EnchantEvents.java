/*
 * Declares an anvil-result event whose combined invoker returns the first interrupting holder a
 * listener gives, so that listener's stack replaces the result the anvil computed.
 */
package net.lannetra.coolcatcore.api.event.v2.common;

import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.lannetra.coolcatcore.api.event.v2.core.EventResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Events related to enchanting and combining items.
 */
public final class EnchantEvents {

    /** Fired when an anvil computed its result; listeners can replace the result. */
    public static final EventInvoker<AnvilResult> ANVIL_RESULT =
            EventInvoker.create(AnvilResult.class, listeners -> (player, left, right, result) -> {
                // Listeners run in order; the first interrupt ends the loop, so later listeners
                // never see the result.
                for (AnvilResult listener : listeners) {
                    EventResultHolder<ItemStack> outcome = listener.onAnvilResult(player, left, right, result);
                    if (outcome.isInterrupt()) return outcome;
                }
                // With no listeners, or when all pass, the shared pass holder leaves the anvil's
                // result unchanged.
                return EventResultHolder.pass();
            });

    private EnchantEvents() {}

    /** @see #ANVIL_RESULT */
    @FunctionalInterface
    public interface AnvilResult {
        EventResultHolder<ItemStack> onAnvilResult(Player player, ItemStack left, ItemStack right, ItemStack result);
    }
}
