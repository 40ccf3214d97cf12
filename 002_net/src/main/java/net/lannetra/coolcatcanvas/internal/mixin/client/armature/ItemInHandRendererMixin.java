/*
 * Injects at the start of vanilla's first-person hands pass and gives FirstPersonArms.draw the
 * same arguments. If draw returns true, the vanilla method is cancelled. If it returns false,
 * vanilla draws the hands and items as usual.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.armature;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.FirstPersonArms;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the first-person arms through {@link FirstPersonArms}; when it draws them,
 * the vanilla hands and items pass is cancelled.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {
    /**
     * The injection has to be at HEAD with cancellable set, so that cancelling skips the whole
     * vanilla body.
     */
    @Inject(method = "renderHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void coolcatlib$posedArms(
            float partialTicks, PoseStack poseStack, MultiBufferSource.BufferSource buffers,
            LocalPlayer player, int light, CallbackInfo ci
    ) {
        if (FirstPersonArms.draw(partialTicks, poseStack, buffers, player, light)) {
            ci.cancel();
        }
    }
}
