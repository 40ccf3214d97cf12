// Stand-in for the game's BuiltInRegistries (net.minecraft.core.registries): only the registries CoolCatLib reads.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("item")));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE =
        new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("particle_type")));

    private BuiltInRegistries() {
    }
}
