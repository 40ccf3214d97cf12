package net.lannetra.coolcatcore.api.handler;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * Exposes handlers through the {@link HandlerType} system: one method handles every
 * capability via the typed key.
 */
public interface HandlerProvider {

    /**
     * @param type the capability being queried
     * @param side the queried face, or {@code null}
     * @param <T>  the handler type
     * @return a handler, or {@code null}
     */
    @Nullable
    <T> T getHandler(HandlerType<T> type, @Nullable Direction side);
}
