/*
 * Lets items with a renderer in ItemRendererRegistry be drawn by that renderer instead of by
 * vanilla: at the start of renderByItem the stack's item is looked up, and a hit is rendered and
 * then cancels the vanilla body.
 */
package net.lannetra.coolcatcore.internal.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.coolcatcore.api.client.registry.ItemRendererRegistry;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntityWithoutLevelRenderer.class)
public abstract class BlockEntityWithoutLevelRendererMixin {
    @Inject(
        method = "renderByItem",
        at = @At("HEAD"),
        cancellable = true
    )
    private void coolcatcore$customItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay, CallbackInfo ci) {
        ItemRendererRegistry.Renderer renderer = ItemRendererRegistry.get(stack.getItem());
        // Items with no registered renderer fall through to vanilla rendering untouched.
        if (renderer == null) return;

        renderer.render(stack, context, pose, buffers, light, overlay);
        // Cancelling after the custom draw keeps vanilla from drawing the item a second time.
        ci.cancel();
    }
}
