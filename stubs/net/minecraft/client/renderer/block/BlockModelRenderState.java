// Stand-in for the game's BlockModelRenderState (net.minecraft.client.renderer.block): a block model ready to submit.
package net.minecraft.client.renderer.block;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.resources.model.geometry.BakedQuad;

public class BlockModelRenderState {
    List<BakedQuad> quads = List.of();

    public boolean isEmpty() {
        return quads.isEmpty();
    }

    /**
     * Drops outlineColor, which the game passes on for outlines.
     */
    public void submit(PoseStack pose, SubmitNodeStorage collector, int light, int overlay, int outlineColor) {
        collector.submitBlockModel(pose.last().pose(), quads, light, overlay);
    }
}
