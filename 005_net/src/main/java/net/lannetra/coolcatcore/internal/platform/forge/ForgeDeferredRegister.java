/*
 * Adapts Forge's deferred register to the library's DeferredRegister. The constructor creates the
 * Forge register for the registry key and mod id and attaches it at once to that mod's event bus;
 * construction throws if no mod container matches the id. Each register call wraps the returned
 * RegistryObject in an Entry that forwards id, value, holder and bound checks.
 */
package net.lannetra.coolcatcore.internal.platform.forge;

import java.util.function.Supplier;

import net.lannetra.coolcatcore.api.registry.DeferredRegister;
import net.lannetra.coolcatcore.api.registry.RegistryEntry;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.RegistryObject;

/**
 * A {@link DeferredRegister} on Forge's own, registered on the mod's event bus.
 */
final class ForgeDeferredRegister<T> implements DeferredRegister<T> {
    private final net.minecraftforge.registries.DeferredRegister<T> register;

    ForgeDeferredRegister(String modId, ResourceKey<? extends Registry<T>> registryKey) {
        this.register = net.minecraftforge.registries.DeferredRegister.create(registryKey, modId);
        this.register.register(ModList.get().getModContainerById(modId)
                .orElseThrow(() -> new IllegalStateException("No mod container for " + modId))
                .getEventBus());
    }

    @Override
    public <R extends T> RegistryEntry<R> register(String name, Supplier<? extends R> factory) {
        // The factory runs later, when Forge fires the registry event; until then the entry is
        // unbound.
        return new Entry<R>(register.register(name, factory));
    }

    private record Entry<R>(RegistryObject<R> object) implements RegistryEntry<R> {
        @Override
        public ResourceLocation getId() {
            return object.getId();
        }

        @Override
        public R get() {
            return object.get();
        }

        @Override
        public Holder<R> holder() {
            // Throws instead of returning an empty holder while the object is not yet registered.
            return object.getHolder().orElseThrow(() -> new IllegalStateException("Registry entry not bound: " + getId()));
        }

        @Override
        public boolean isBound() {
            return object.isPresent();
        }
    }
}
