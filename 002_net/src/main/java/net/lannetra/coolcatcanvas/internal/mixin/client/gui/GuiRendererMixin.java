/*
 * Wraps GuiRenderer.renderItem in three steps: at the head the shader color's alpha takes the
 * opacity stored on the item state, the ItemRenderer call's buffer source is swapped for
 * TranslucentItemBuffers.wrap, and at the tail the shader color returns to opaque white. The head
 * and tail injections must stay paired, or the alpha leaks into whatever is drawn next.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.lannetra.coolcatcanvas.internal.client.gui.GuiOpacity;
import net.lannetra.coolcatcanvas.internal.client.gui.TranslucentItemBuffers;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws each queued item at the opacity {@link GuiItemRenderStateMixin} captured: the shader
 * alpha takes it for the item's draw, and the item's render types turn translucent so it blends.
 */
@Mixin(GuiRenderer.class)
public abstract class GuiRendererMixin {
    @Inject(method = "renderItem", at = @At("HEAD"))
    private void coolcatlib$fadeItem(GuiItemRenderState item, CallbackInfo ci) {
        // The cast relies on GuiItemRenderStateMixin having given each item state the FadedItem
        // opacity field.
        RenderSystem.setShaderColor(1f, 1f, 1f, ((GuiOpacity.FadedItem) item).coolcatlib$opacity());
    }

    /**
     * Index 4 picks the MultiBufferSource parameter of the target descriptor, after ItemStack,
     * ItemDisplayContext, the boolean and PoseStack.
     */
    @ModifyArg(method = "renderItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V"), index = 4)
    private MultiBufferSource coolcatlib$translucentItem(MultiBufferSource buffers) {
        return TranslucentItemBuffers.wrap(buffers);
    }

    @Inject(method = "renderItem", at = @At("TAIL"))
    private void coolcatlib$unfadeItem(GuiItemRenderState item, CallbackInfo ci) {
        // Resetting to full alpha keeps later draws in the frame from taking this item's opacity.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
}
