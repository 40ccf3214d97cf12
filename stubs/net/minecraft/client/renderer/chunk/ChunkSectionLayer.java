// Stand-in for the game's ChunkSectionLayer (net.minecraft.client.renderer.chunk): the layers block quads are drawn in.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID,
    CUTOUT,
    TRANSLUCENT
}
