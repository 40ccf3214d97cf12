// Stand-in for the game's VertexSorting (com.mojang.blaze3d.vertex): how translucent quads are ordered for a projection.
package com.mojang.blaze3d.vertex;

public enum VertexSorting {
    ORTHOGRAPHIC_Z,
    DISTANCE_TO_ORIGIN
}
