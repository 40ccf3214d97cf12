package net.lannetra.coolcatcanvas.api.client.registry;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Supplier;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Convenience wrapper around {@link net.lannetra.coolcatcore.api.client.registry.ItemRendererRegistry} with its
 * own typed {@link Renderer} callback.
 */
public final class ItemRendererRegistry {

    private ItemRendererRegistry() {}

    /**
     * Registers an item renderer using the supplied callback for the given item reference.
     */
    public static void register(Supplier<? extends ItemLike> item, Renderer renderer) {
        // renderer::render adapts this typed callback to the core registry's callback type. If
        // Renderer's parameters change, this method reference stops compiling.
        net.lannetra.coolcatcore.api.client.registry.ItemRendererRegistry.register(
            item, renderer::render
        );
    }

    /**
     * Renders an {@link net.minecraft.world.item.ItemStack} given its {@link ItemDisplayContext}.
     */
    @FunctionalInterface
    public interface Renderer {
        /**
         * The parameter list must stay compatible with the core callback, because register hands
         * this method on as a method reference.
         */
        void render(
            ItemStack stack, ItemDisplayContext type,
            PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay
        );
    }
}
