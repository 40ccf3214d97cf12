// Stand-in for the game's GpuTextureView (com.mojang.blaze3d.textures): a texture as a pass binds it; it holds no pixels.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
    private final String label;

    public GpuTextureView(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    @Override
    public String toString() {
        return "GpuTextureView[" + label + "]";
    }
}
