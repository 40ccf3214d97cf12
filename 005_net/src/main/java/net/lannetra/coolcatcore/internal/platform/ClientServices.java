/*
 * Declares the client-side platform hooks that mod code calls to register key mappings, menu
 * screens, tooltip components, block-entity and entity renderers, block render layers and extra
 * models, and to send payloads to the server. get returns whatever the forge
 * ClientServicesImpl.get supplies, and every other method is left to that implementation.
 */
package net.lannetra.coolcatcore.internal.platform;

import dev.architectury.injectables.annotations.ExpectPlatform;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.Supplier;

import net.lannetra.coolcatcore.api.client.registry.MenuScreenRegistry;
import net.lannetra.coolcatcore.internal.platform.forge.ClientServicesImpl;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

public interface ClientServices {
    /**
     * Marked for Architectury's ExpectPlatform handling; the body forwards to the forge
     * implementation's static get.
     */
    @ExpectPlatform @ExpectPlatform.Transformed
    static ClientServices get() {
        return ClientServicesImpl.get();
    }

    void registerKeyMapping(KeyMapping keyMapping);
    <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void registerMenuScreen(
        Supplier<? extends MenuType<? extends M>> menuType,
        MenuScreenRegistry.ScreenFactory<M, U> factory
    );
    <T extends TooltipComponent> void registerTooltipComponent(
        Class<T> clientObjectClass,
        Function<? super T, ? extends ClientTooltipComponent> tooltipComponentFactory
    );
    <T extends BlockEntity> void registerBlockEntityRenderer(
        Supplier<? extends BlockEntityType<? extends T>> blockEntityType,
        BlockEntityRendererProvider<T> renderer
    );
    <T extends Entity> void registerEntityRenderer(
        Supplier<? extends EntityType<? extends T>> entityType,
        EntityRendererProvider<T> renderer
    );
    /**
     * As with the menu, block-entity and entity hooks above, the block is passed as a supplier, so
     * the implementation reads it only when it calls get.
     */
    void registerBlockRenderLayer(Supplier<? extends Block> block, RenderType blockRenderType);

    void sendToServer(CustomPacketPayload payload);
    /**
     * The provider receives the ResourceManager and returns the model locations to load, so the
     * set can depend on the resources present.
     */
    void registerExtraModels(Function<ResourceManager, Collection<ResourceLocation>> modelLocationsProvider);
    /**
     * May return null, so callers must check the result before using the model.
     */
    @Nullable BakedModel getExtraModel(ResourceLocation modelLocation);

}
