// Stand-in for the game's DynamicTexture (net.minecraft.client.renderer.texture): a texture made from an image in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    public DynamicTexture(NativeImage pixels) {
        super("dynamic");
    }
}
