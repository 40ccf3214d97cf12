// Stand-in for Forge's RegistryObject (net.minecraftforge.registries): an entry a DeferredRegister will register, bound
// once it is.
package net.minecraftforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    void bind(T value) {
        this.value = value;
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    public Optional<Holder<T>> getHolder() {
        // Gives a direct holder, without key or tags, where Forge returns the registry's reference
        // holder.
        return value == null ? Optional.empty() : Optional.of(Holder.direct(value));
    }
}
