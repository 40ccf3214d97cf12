/*
 * Declares one loot event whose combined invoker calls every registered Modify listener in list
 * order. Each listener gets the same table key, context and loot list object, and nothing is
 * returned, so each one sees any changes made to the list by earlier listeners.
 */
package net.lannetra.coolcatcore.api.event.v2.common;

import java.util.List;

import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jetbrains.annotations.Nullable;

/**
 * Events related to loot generation.
 */
public final class LootEvents {

    /** Fired when loot is generated; listeners may modify the generated list. */
    public static final EventInvoker<Modify> MODIFY =
            EventInvoker.create(Modify.class, listeners -> (table, context, loot) -> {
                // No listener can stop the loop; only an exception thrown by a listener skips the
                // ones after it.
                for (Modify listener : listeners) listener.onModify(table, context, loot);
            });

    private LootEvents() {}

    /** @see #MODIFY */
    @FunctionalInterface
    public interface Modify {
        void onModify(@Nullable ResourceKey<LootTable> table, LootContext context, List<ItemStack> loot);
    }
}
