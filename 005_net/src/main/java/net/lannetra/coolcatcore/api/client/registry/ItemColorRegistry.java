package net.lannetra.coolcatcore.api.client.registry;

import java.util.List;
import java.util.function.Supplier;

import net.lannetra.coolcatcore.internal.client.ItemColorHooks;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;

/**
 * This class is a helper for registering item colors on the client.
 *
 * @see ItemColorRegistry#register(ItemColor, Supplier[])
 */
public final class ItemColorRegistry {
    private ItemColorRegistry() {
    }

    /**
     * Registers an item color handler to the provided items.
     *
     * @param color the color handler to register
     * @param items the items to register the color to
     * @see ItemColorRegistry
     */
    @SafeVarargs
    public static void register(ItemColor color, Supplier<? extends ItemLike>... items) {
        // List.of rejects null elements, so a null supplier throws here. The suppliers themselves
        // are handed to ItemColorHooks without being resolved.
        ItemColorHooks.add(color, List.of(items));
    }
}
