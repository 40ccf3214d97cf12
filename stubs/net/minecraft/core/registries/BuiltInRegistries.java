// Stand-in for the game's BuiltInRegistries (net.minecraft.core.registries): only the registries CoolCatLib reads, in
// the game's order (the host fires their RegisterEvents in it: blocks before items).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    /** Every registry below, by its key's location. */
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));
    /**
     * Plain registries here: an unknown id gives null and an unregistered value no key, unlike the
     * game's defaulted ones, which fall back to air (pig for entity types).
     */
    public static final Registry<Block> BLOCK = registry(new Registry<>(Registries.BLOCK));
    public static final Registry<EntityType<?>> ENTITY_TYPE = registry(new Registry<>(Registries.ENTITY_TYPE));
    public static final Registry<Item> ITEM = registry(new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("item"))));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE =
        registry(new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("particle_type"))));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = registry(new Registry<>(Registries.BLOCK_ENTITY_TYPE));
    public static final Registry<MenuType<?>> MENU = registry(new Registry<>(Registries.MENU));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = registry(new Registry<>(Registries.CREATIVE_MODE_TAB));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = registry(new Registry<>(Registries.DATA_COMPONENT_TYPE));

    private static <T> Registry<T> registry(Registry<T> registry) {
        REGISTRY.register(registry.key().location(), registry);
        return registry;
    }

    private BuiltInRegistries() {
    }
}
