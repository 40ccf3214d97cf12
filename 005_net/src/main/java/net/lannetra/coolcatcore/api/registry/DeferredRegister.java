package net.lannetra.coolcatcore.api.registry;

import java.util.function.Supplier;

import net.lannetra.coolcatcore.internal.platform.CommonServices;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/**
 * Registers a mod's entries of one registry when the registry is built.
 */
public interface DeferredRegister<T> {

    /** Creates the deferred register of {@code modId}'s entries of the registry {@code registryKey}. */
    static <T> DeferredRegister<T> create(String modId, ResourceKey<? extends Registry<T>> registryKey) {
        return CommonServices.get().createDeferredRegister(modId, registryKey);
    }

    /** Declares the entry {@code <modId>:<name>}, made by {@code factory} when the registry is built. */
    <R extends T> RegistryEntry<R> register(String name, Supplier<? extends R> factory);
}
