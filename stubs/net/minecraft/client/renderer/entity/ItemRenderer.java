// Stand-in for the game's ItemRenderer (net.minecraft.client.renderer.entity): draws item stacks. An item whose model
// asks for an armature draws through CoolCatLib's ArmatureItemRenderer (its ItemRendererMixin); any other goes to the
// block-entity-without-level renderer, as a built-in item model does.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.coolcatcanvas.internal.client.armature.render.ArmatureItemRenderer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ItemRenderer {
    private final BlockEntityWithoutLevelRenderer blockEntityRenderer;

    public ItemRenderer(BlockEntityWithoutLevelRenderer blockEntityRenderer) {
        this.blockEntityRenderer = blockEntityRenderer;
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext display, int packedLight, int packedOverlay,
                             PoseStack poseStack, MultiBufferSource buffers, @Nullable Level level, int seed) {
        renderStatic(null, stack, display, false, poseStack, buffers, level, packedLight, packedOverlay, seed);
    }

    public void renderStatic(@Nullable LivingEntity entity, ItemStack stack, ItemDisplayContext display, boolean leftHand,
                             PoseStack poseStack, MultiBufferSource buffers, @Nullable Level level, int packedLight,
                             int packedOverlay, int seed) {
        if (stack.isEmpty()) return;
        render(stack, display, leftHand, poseStack, buffers, packedLight, packedOverlay, getModel(stack, level, entity, seed));
    }

    /** The stack's model; the stand-in's models are all block-lit and draw as the stack does. */
    public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        return () -> true;
    }

    public void render(ItemStack stack, ItemDisplayContext display, boolean leftHand, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay, BakedModel model) {
        // CoolCatLib's ItemRendererMixin, at the head: a stack its armature items draw is not drawn again.
        if (ArmatureItemRenderer.render(stack, poseStack, buffers, packedLight, packedOverlay)) return;
        if (stack.isEmpty()) return;
        poseStack.pushPose();
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        blockEntityRenderer.renderByItem(stack, display, poseStack, buffers, packedLight, packedOverlay);
        poseStack.popPose();
    }
}
