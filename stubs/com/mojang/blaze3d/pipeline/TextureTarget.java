// Stand-in for the game's TextureTarget (com.mojang.blaze3d.pipeline): an offscreen target with a texture id and no pixels.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    private static int nextId = 1;

    private final int colorTextureId = nextId++;

    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super("Texture target", width, height, useDepth);
    }

    public TextureTarget(String label, int width, int height, boolean useDepth) {
        super(label, width, height, useDepth);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
    }

    public void setFilterMode(int filterMode) {
    }

    public void clear(boolean clearError) {
    }

    /**
     * Empty here; the game's target deletes its framebuffer and GL textures.
     */
    public void destroyBuffers() {
    }
}
