/*
 * Forwards each block entity renderer registration straight to the current platform's client
 * services; the class keeps no state of its own.
 */
package net.lannetra.coolcatcore.api.client.registry;

import java.util.function.Supplier;

import net.lannetra.coolcatcore.internal.platform.ClientServices;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

@Deprecated
public final class BlockEntityRendererRegistry {
    private BlockEntityRendererRegistry() {
    }

    /**
     * The type supplier is passed on without being called here, so the type need not exist yet.
     */
    public static <T extends BlockEntity> void register(Supplier<? extends BlockEntityType<? extends T>> type, BlockEntityRendererProvider<T> provider) {
        ClientServices.get().registerBlockEntityRenderer(type, provider);
    }
}
