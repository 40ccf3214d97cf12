/*
 * Hands block-entity renderer registrations from common code to the platform's client services,
 * passing the type supplier and renderer provider through as given.
 */
package net.lannetra.coolcatcanvas.api.client.registry;

import java.util.function.Supplier;

import net.lannetra.coolcatcore.internal.platform.ClientServices;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Registers block-entity renderers from common code through the platform's client services.
 */
public final class BlockEntityRendererRegistry {

    /**
     * Holds only a static method, so the private constructor keeps it from being instantiated.
     */
    private BlockEntityRendererRegistry() {}

    /**
     * The type arrives as a supplier, so it is not resolved at this call.
     */
    public static <T extends BlockEntity, R extends BlockEntityRenderState> void register(Supplier<? extends BlockEntityType<? extends T>> type, BlockEntityRendererProvider<T, R> provider) {
        ClientServices.get().registerBlockEntityRenderer(type, provider);
    }
}
