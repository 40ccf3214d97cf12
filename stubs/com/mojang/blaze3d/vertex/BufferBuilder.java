// Stand-in for the game's BufferBuilder (com.mojang.blaze3d.vertex): records the vertices it is given, draws nothing.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import org.jetbrains.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {
    /** The render type this buffer was asked for (null when it was begun without one). */
    private final @Nullable RenderType renderType;
    private final List<Vertex> vertices = new ArrayList<>();

    public BufferBuilder(@Nullable RenderType renderType) {
        this.renderType = renderType;
    }

    /** The format this buffer was begun with (null when it was asked for by render type). */
    private @Nullable VertexFormat format;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.renderType = null;
        this.format = format;
    }

    public @Nullable RenderType renderType() {
        return renderType;
    }

    /** The vertices given so far, packed in this buffer's format. */
    public MeshData buildOrThrow() {
        if (format == null) throw new IllegalStateException("This buffer was not begun with a vertex format");
        if (vertices.isEmpty()) throw new IllegalStateException("No vertices to build");
        return new MeshData(format, vertices);
    }

    /** Every vertex given so far, in order. */
    public List<Vertex> vertices() {
        return Collections.unmodifiableList(vertices);
    }

    private Vertex current() {
        if (vertices.isEmpty()) throw new IllegalStateException("Not building a vertex");
        return vertices.get(vertices.size() - 1);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        Vertex vertex = new Vertex();
        vertex.x = x;
        vertex.y = y;
        vertex.z = z;
        vertices.add(vertex);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        current().color = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        Vertex vertex = current();
        vertex.u = u;
        vertex.v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        current().overlay = u & 0xFFFF | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        current().light = u & 0xFFFF | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        Vertex vertex = current();
        vertex.normalX = x;
        vertex.normalY = y;
        vertex.normalZ = z;
        return this;
    }

    /** One recorded vertex: position, ARGB colour, uv, packed overlay and light, normal. */
    public static final class Vertex {
        public float x, y, z;
        public int color = -1;
        public float u, v;
        public int overlay, light;
        public float normalX, normalY, normalZ;

        @Override
        public String toString() {
            return "Vertex[" + x + ", " + y + ", " + z + " #" + Integer.toHexString(color) + " uv " + u + ", " + v + "]";
        }
    }
}
