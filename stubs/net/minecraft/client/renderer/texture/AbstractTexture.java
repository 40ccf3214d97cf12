// Stand-in for the game's AbstractTexture (net.minecraft.client.renderer.texture): a texture with no pixels.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTextureView;

public class AbstractTexture {
    private final GpuTextureView view;

    public AbstractTexture(String label) {
        this.view = new GpuTextureView(label);
    }

    /** The older game's texture, known by its GL texture id. */
    public AbstractTexture() {
        this("texture");
    }

    public int getId() {
        return -1;
    }

    public GpuTextureView getTextureView() {
        return view;
    }
}
