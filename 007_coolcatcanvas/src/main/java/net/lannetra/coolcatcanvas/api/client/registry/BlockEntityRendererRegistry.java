package net.lannetra.coolcatcanvas.api.client.registry;

import java.util.function.Supplier;

import net.lannetra.coolcatcore.internal.platform.ClientServices;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Registers block-entity renderers through the {@code coolcatcore} client platform services.
 */
public final class BlockEntityRendererRegistry {

    private BlockEntityRendererRegistry() {}

    /**
     * Registers a {@link BlockEntityRendererProvider} for the supplied block-entity type.
     */
    public static <T extends BlockEntity> void register(
        Supplier<? extends BlockEntityType<? extends T>> type,
        BlockEntityRendererProvider<T> provider
    ) {
        // The type is passed on as a supplier without calling get(), so it is not resolved here;
        // the platform service decides when to read it.
        ClientServices.get().registerBlockEntityRenderer(type, provider);
    }
}
