// Stand-in for the game's BufferUploader (com.mojang.blaze3d.vertex): draws a built mesh with the shader set on
// RenderSystem; the stand-in records each mesh with the texture bound to unit 0.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;

public final class BufferUploader {
    /** One mesh drawn, and the texture (a location or a texture id) it was drawn with. */
    public record Draw(MeshData mesh, Object texture) {}

    private static final List<Draw> DRAWN = new ArrayList<>();

    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        DRAWN.add(new Draw(mesh, RenderSystem.getShaderTexture(0)));
    }

    public static void draw(MeshData mesh) {
        drawWithShader(mesh);
    }

    /** Every mesh drawn so far, in order. */
    public static List<Draw> drawn() {
        return Collections.unmodifiableList(DRAWN);
    }
}
