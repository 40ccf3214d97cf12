// Stand-in for the game's GpuTexture (com.mojang.blaze3d.textures): a texture on the GPU; it holds no pixels.
package com.mojang.blaze3d.textures;

public class GpuTexture {
}
