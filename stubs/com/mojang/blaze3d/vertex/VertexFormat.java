// Stand-in for the game's VertexFormat (com.mojang.blaze3d.vertex): the attributes of a vertex and their byte layout,
// used to pack recorded vertices into a buffer and read them back.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.buffers.GpuBuffer;

public class VertexFormat {
    /** The attributes a format can hold; each knows its size in bytes. */
    public enum Element {
        POSITION(12), COLOR(4), UV0(8);

        final int bytes;

        Element(int bytes) {
            this.bytes = bytes;
        }
    }

    public enum Mode {
        TRIANGLES, QUADS
    }

    private final List<Element> elements;
    private final int vertexSize;

    VertexFormat(Element... elements) {
        this.elements = List.of(elements);
        int size = 0;
        for (Element element : elements) {
            size += element.bytes;
        }
        this.vertexSize = size;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    /** Uploads packed vertices into a new buffer for a draw this frame. */
    public GpuBuffer uploadImmediateVertexBuffer(ByteBuffer vertices) {
        return new GpuBuffer(() -> "Immediate vertex buffer", 0, vertices);
    }

    /** Packs recorded vertices in this format's layout. */
    public ByteBuffer pack(List<BufferBuilder.Vertex> vertices) {
        ByteBuffer out = ByteBuffer.allocate(vertices.size() * vertexSize).order(ByteOrder.nativeOrder());
        for (BufferBuilder.Vertex vertex : vertices) {
            for (Element element : elements) {
                switch (element) {
                    case POSITION -> out.putFloat(vertex.x).putFloat(vertex.y).putFloat(vertex.z);
                    case COLOR -> out.putInt(vertex.color);
                    case UV0 -> out.putFloat(vertex.u).putFloat(vertex.v);
                }
            }
        }
        return out.flip();
    }

    /** Reads {@code count} vertices back from {@code data}, starting at vertex {@code first}. */
    public List<BufferBuilder.Vertex> unpack(ByteBuffer data, int first, int count) {
        ByteBuffer in = data.duplicate().order(ByteOrder.nativeOrder());
        in.position(first * vertexSize);
        List<BufferBuilder.Vertex> vertices = new ArrayList<>(count);
        for (int i = 0; i < count && in.remaining() >= vertexSize; i++) {
            BufferBuilder.Vertex vertex = new BufferBuilder.Vertex();
            for (Element element : elements) {
                switch (element) {
                    case POSITION -> {
                        vertex.x = in.getFloat();
                        vertex.y = in.getFloat();
                        vertex.z = in.getFloat();
                    }
                    case COLOR -> vertex.color = in.getInt();
                    case UV0 -> {
                        vertex.u = in.getFloat();
                        vertex.v = in.getFloat();
                    }
                }
            }
            vertices.add(vertex);
        }
        return vertices;
    }
}
