// Stand-in for the game's FeatureRenderDispatcher (net.minecraft.client.renderer.feature): draws what was submitted,
// block models into the client's buffers by their chunk layer.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;

public class FeatureRenderDispatcher {
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();

    public SubmitNodeStorage getSubmitNodeStorage() {
        return submitNodeStorage;
    }

    public void renderAllFeatures() {
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        for (SubmitNodeStorage.BlockModelSubmit model : submitNodeStorage.blockModels()) {
            PoseStack pose = new PoseStack();
            pose.mulPose(model.pose());
            QuadInstance instance = new QuadInstance();
            instance.setLightCoords(model.light());
            instance.setOverlayCoords(model.overlay());
            for (BakedQuad quad : model.quads()) {
                // Only translucent quads get the translucent type; all other layers, cutout
                // included, draw solid here, unlike the game's render type per layer.
                RenderType type = quad.materialInfo().layer() == ChunkSectionLayer.TRANSLUCENT ? RenderType.translucent()
                        : RenderType.solid();
                buffers.getBuffer(type).putBakedQuad(pose.last(), quad, instance);
            }
        }
        buffers.endBatch();
        submitNodeStorage.clear();
    }
}
