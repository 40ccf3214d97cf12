// Stand-in for the game's Tesselator (com.mojang.blaze3d.vertex): hands out a fresh recording BufferBuilder per draw.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        // A fresh buffer on every call in this stub; the game's Tesselator reuses one shared
        // buffer.
        return new BufferBuilder(new ByteBufferBuilder(256), mode, format);
    }
}
