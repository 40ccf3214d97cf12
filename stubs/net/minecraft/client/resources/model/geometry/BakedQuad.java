// Stand-in for the game's BakedQuad (net.minecraft.client.resources.model.geometry): one face of a model, its four
// corners as x, y, z, u, v, its normal and its material.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

public record BakedQuad(float[] vertices, float normalX, float normalY, float normalZ, MaterialInfo materialInfo) {
    public record MaterialInfo(ChunkSectionLayer layer) {
    }
}
