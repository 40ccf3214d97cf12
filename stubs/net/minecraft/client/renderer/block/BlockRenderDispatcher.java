// Stand-in for the game's BlockRenderDispatcher (net.minecraft.client.renderer.block): draws a block state as a plain
// unit cube, its six faces written to the solid buffer (there are no block models here).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /** Each face: its normal, then its four corners. */
    private static final float[][] FACES = {
        {0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1},
        {0, 1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
        {0, 0, -1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0},
        {0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1},
        {-1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0},
        {1, 0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1}
    };

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        VertexConsumer consumer = buffers.getBuffer(RenderType.solid());
        PoseStack.Pose pose = poseStack.last();
        for (float[] face : FACES) {
            for (int corner = 0; corner < 4; corner++) {
                consumer.addVertex(pose, face[3 + corner * 3], face[4 + corner * 3], face[5 + corner * 3]).setColor(-1)
                    .setUv(corner == 1 || corner == 2 ? 1 : 0, corner >= 2 ? 1 : 0).setOverlay(packedOverlay)
                    .setLight(packedLight).setNormal(pose, face[0], face[1], face[2]);
            }
        }
    }
}
