// Stand-in for the game's ModelBlockRenderer (net.minecraft.client.renderer.block): tesselates a block model as it
// stands in a level, each quad with the level's light at the block (flat; the stand-in has no ambient occlusion).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    /** Where each tesselated quad goes: the model's offset, the quad, and how it is lit. */
    @FunctionalInterface
    public interface QuadOutput {
        void put(float x, float y, float z, BakedQuad quad, QuadInstance instance);
    }

    public ModelBlockRenderer(boolean ambientOcclusion, boolean cull, BlockColors colors) {
    }

    public void tesselateBlock(QuadOutput output, float x, float y, float z, Level level, BlockPos pos, BlockState state,
                               BlockStateModel model, long seed) {
        int light = LevelRenderer.getLightColor(level, pos);
        for (BakedQuad quad : model.quads()) {
            QuadInstance instance = new QuadInstance();
            instance.setLightCoords(light);
            instance.setOverlayCoords(OverlayTexture.NO_OVERLAY);
            output.put(x, y, z, quad, instance);
        }
    }
}
