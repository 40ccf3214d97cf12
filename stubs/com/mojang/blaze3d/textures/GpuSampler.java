// Stand-in for the game's GpuSampler (com.mojang.blaze3d.textures): how a bound texture is sampled.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter, boolean repeat) {
}
