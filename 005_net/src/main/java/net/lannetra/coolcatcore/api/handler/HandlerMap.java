package net.lannetra.coolcatcore.api.handler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * A small mutable registry of handlers keyed by {@link HandlerType}, with an optional per-face
 * factory.
 */
public final class HandlerMap {

    /**
     * Holds one factory per type, so a later add replaces the earlier one. Insertion order is
     * kept.
     */
    private final Map<HandlerType<?>, Factory<?>> factories = new LinkedHashMap<>();

    /**
     * Exposes {@code handler} for {@code type} on every side.
     */
    public <T> HandlerMap add(HandlerType<T> type, T handler) {
        // A null handler is rejected here. A sided factory may still return null for some faces.
        Objects.requireNonNull(handler, "handler");
        return addSided(type, side -> handler);
    }

    /**
     * Exposes a per-side handler for {@code type}, called with the queried face (or {@code null}).
     */
    public <T> HandlerMap addSided(HandlerType<T> type, Factory<T> factory) {
        factories.put(type, Objects.requireNonNull(factory, "factory"));
        return this;
    }

    /**
     * Removes anything registered for {@code type}.
     */
    public HandlerMap remove(HandlerType<?> type) {
        factories.remove(type);
        return this;
    }

    /**
     * @return whether anything is registered for {@code type}
     */
    public boolean has(HandlerType<?> type) {
        return factories.containsKey(type);
    }

    /**
     * Looks up the handler registered for {@code type} on the given face.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(HandlerType<T> type, @Nullable Direction side) {
        // The cast holds because addSided only stores a Factory<T> under a HandlerType<T>.
        Factory<T> factory = (Factory<T>) factories.get(type);
        // Null when nothing is registered for the type, or when the factory returns null for that
        // face.
        return factory == null ? null : factory.get(side);
    }

    /**
     * A per-side handler factory.
     */
    @FunctionalInterface
    public interface Factory<T> {
        @Nullable
        T get(@Nullable Direction side);
    }
}
