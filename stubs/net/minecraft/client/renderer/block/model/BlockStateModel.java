// Stand-in for the game's BlockStateModel (net.minecraft.client.renderer.block.model): a block state's baked quads.
// There are no block models here, so a model block's is a plain unit cube (blank placeholder art).
package net.minecraft.client.renderer.block.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;

public record BlockStateModel(List<BakedQuad> quads) {
    /** Each face: its normal, then its four corners. */
    private static final float[][] FACES = {
        {0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1},
        {0, 1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
        {0, 0, -1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0},
        {0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1},
        {-1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0},
        {1, 0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1}
    };

    public static final BlockStateModel EMPTY = new BlockStateModel(List.of());

    /** A unit cube on {@code layer}. */
    public static BlockStateModel cube(ChunkSectionLayer layer) {
        List<BakedQuad> quads = new ArrayList<>();
        for (float[] face : FACES) {
            float[] vertices = new float[20];
            for (int corner = 0; corner < 4; corner++) {
                vertices[corner * 5] = face[3 + corner * 3];
                vertices[corner * 5 + 1] = face[4 + corner * 3];
                vertices[corner * 5 + 2] = face[5 + corner * 3];
                vertices[corner * 5 + 3] = corner == 1 || corner == 2 ? 1 : 0;
                vertices[corner * 5 + 4] = corner >= 2 ? 1 : 0;
            }
            quads.add(new BakedQuad(vertices, face[0], face[1], face[2], new BakedQuad.MaterialInfo(layer)));
        }
        return new BlockStateModel(List.copyOf(quads));
    }
}
