// Stand-in for the game's BlockEntityWithoutLevelRenderer (net.minecraft.client.renderer): draws built-in item models.
// A renderer registered through coolcatcore's ItemRendererRegistry draws the item, as its mixin's hook makes it; any
// other item draws as one flat quad of its sprite.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lannetra.coolcatcore.api.client.registry.ItemRendererRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BlockEntityWithoutLevelRenderer {
    public void renderByItem(ItemStack stack, ItemDisplayContext display, PoseStack poseStack, MultiBufferSource buffers,
                             int packedLight, int packedOverlay) {
        // The program's mixin hooks in at the head: a registered renderer draws the item instead.
        ItemRendererRegistry.Renderer renderer = ItemRendererRegistry.get(stack.getItem());
        if (renderer != null) {
            renderer.render(stack, display, poseStack, buffers, packedLight, packedOverlay);
            return;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        VertexConsumer buffer = buffers.getBuffer(RenderType.itemEntityTranslucentCull(id.withPath(path -> "textures/item/" + path + ".png")));
        PoseStack.Pose pose = poseStack.last();
        buffer.addVertex(pose, 0, 0, 0.5F).setColor(-1).setUv(0, 1).setOverlay(packedOverlay).setLight(packedLight).setNormal(pose, 0, 0, 1);
        buffer.addVertex(pose, 1, 0, 0.5F).setColor(-1).setUv(1, 1).setOverlay(packedOverlay).setLight(packedLight).setNormal(pose, 0, 0, 1);
        buffer.addVertex(pose, 1, 1, 0.5F).setColor(-1).setUv(1, 0).setOverlay(packedOverlay).setLight(packedLight).setNormal(pose, 0, 0, 1);
        buffer.addVertex(pose, 0, 1, 0.5F).setColor(-1).setUv(0, 0).setOverlay(packedOverlay).setLight(packedLight).setNormal(pose, 0, 0, 1);
    }
}
