// Stand-in for the game's BlockRenderDispatcher (net.minecraft.client.renderer.block): draws a block state as a plain
// unit cube (BlockStateModel's), its six faces written to the solid buffer (there are no block models here).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private static final BlockStateModel CUBE = BlockStateModel.cube(ChunkSectionLayer.SOLID);

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        VertexConsumer consumer = buffers.getBuffer(RenderType.solid());
        QuadInstance instance = new QuadInstance();
        instance.setLightCoords(packedLight);
        instance.setOverlayCoords(packedOverlay);
        for (BakedQuad quad : CUBE.quads()) {
            consumer.putBakedQuad(poseStack.last(), quad, instance);
        }
    }
}
