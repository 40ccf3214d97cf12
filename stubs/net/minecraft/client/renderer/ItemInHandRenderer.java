// Stand-in for the game's ItemInHandRenderer (net.minecraft.client.renderer): draws held items, and the first-person
// hands with their items, where CoolCatLib's ItemInHandRendererMixin takes over when its arms draw.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.FirstPersonArms;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext display, boolean leftHand,
                           PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        if (stack.isEmpty()) return;
        itemRenderer.renderStatic(entity, stack, display, leftHand, poseStack, buffers, entity.level(), packedLight,
            OverlayTexture.NO_OVERLAY, entity.getId() + display.ordinal());
    }

    /** The first-person pass: CoolCatLib's arms when they draw, else the held items before the camera. */
    public void renderHandsWithItems(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource buffers,
                                     LocalPlayer player, int packedLight) {
        // CoolCatLib's ItemInHandRendererMixin, at the head: its first-person arms, when they draw, replace the pass.
        if (FirstPersonArms.draw(partialTick, poseStack, buffers, player, packedLight)) return;
        for (HumanoidArm arm : HumanoidArm.values()) {
            ItemStack stack = arm == player.getMainArm() ? player.getMainHandItem() : player.getOffhandItem();
            if (stack.isEmpty()) continue;
            poseStack.pushPose();
            poseStack.translate(arm == HumanoidArm.RIGHT ? 0.56F : -0.56F, -0.52F, -0.72F);
            renderItem(player, stack, arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, arm == HumanoidArm.LEFT, poseStack, buffers, packedLight);
            poseStack.popPose();
        }
    }
}
