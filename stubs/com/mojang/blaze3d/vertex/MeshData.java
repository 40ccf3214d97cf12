// Stand-in for the game's MeshData (com.mojang.blaze3d.vertex): the vertices a BufferBuilder built, packed in its format.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.util.List;

public class MeshData implements AutoCloseable {
    private final VertexFormat format;
    private final List<BufferBuilder.Vertex> vertices;

    public MeshData(VertexFormat format, List<BufferBuilder.Vertex> vertices) {
        this.format = format;
        this.vertices = List.copyOf(vertices);
    }

    public int vertexCount() {
        return vertices.size();
    }

    public ByteBuffer vertexBuffer() {
        return format.pack(vertices);
    }

    @Override
    public void close() {
    }
}
