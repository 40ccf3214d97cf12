package net.lannetra.coolcatcore.api.handler;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Exposes handlers for an {@link ItemStack} through the {@link HandlerType} system.
 */
public interface ItemHandlerProvider {

    /**
     * @param type  the capability being queried
     * @param stack the stack on which to find the handler
     * @param <T>   the handler type
     * @return a handler, or {@code null}
     */
    @Nullable
    <T> T getHandler(HandlerType<T> type, ItemStack stack);
}
