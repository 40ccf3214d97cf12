// Stand-in for the game's SubmitNodeStorage (net.minecraft.client.renderer): what was submitted to draw this pass,
// kept until the feature dispatcher draws it.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Matrix4f;

public class SubmitNodeStorage {
    /** One block model submitted: its pose, quads, light and overlay. */
    public record BlockModelSubmit(Matrix4f pose, List<BakedQuad> quads, int light, int overlay) {
    }

    private final List<BlockModelSubmit> blockModels = new ArrayList<>();

    public void submitBlockModel(Matrix4f pose, List<BakedQuad> quads, int light, int overlay) {
        blockModels.add(new BlockModelSubmit(new Matrix4f(pose), quads, light, overlay));
    }

    public List<BlockModelSubmit> blockModels() {
        return blockModels;
    }

    public void clear() {
        blockModels.clear();
    }
}
