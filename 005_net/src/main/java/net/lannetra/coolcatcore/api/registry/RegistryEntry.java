package net.lannetra.coolcatcore.api.registry;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/// Wrapper for objects retrieved from a registry.
public interface RegistryEntry<T> extends Supplier<T> {
    /// Returns the id of this registry entry.
    ResourceLocation getId();

    /// {@return the value of this registry entry}
    @Override
    T get();

    /// {@return a reference holder to the entry's registry object}
    Holder<T> holder();

    /// {@return `true` if this holder references an existing object in a registry}
    boolean isBound();
}
