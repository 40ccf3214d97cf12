// Stand-in for the game's RenderTarget (com.mojang.blaze3d.pipeline): a colour and depth target with no pixels.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.jetbrains.annotations.Nullable;

/**
 * Makes its textures once, at construction, and has no resize. The game's target makes them in
 * createBuffers, which resize also calls.
 */
public class RenderTarget {
    public int width;
    public int height;
    private final GpuTextureView colorTextureView;
    private final @Nullable GpuTextureView depthTextureView;
    private final GpuTexture colorTexture;
    private final @Nullable GpuTexture depthTexture;

    public RenderTarget(String label, int width, int height, boolean useDepth) {
        this.width = width;
        this.height = height;
        this.colorTextureView = new GpuTextureView(label + " / Color");
        this.depthTextureView = useDepth ? new GpuTextureView(label + " / Depth") : null;
        this.colorTexture = new GpuTexture();
        this.depthTexture = useDepth ? new GpuTexture() : null;
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public @Nullable GpuTexture getDepthTexture() {
        return depthTexture;
    }

    /** Makes this the target drawn into; the stand-in draws nothing. */
    public void bindWrite(boolean setViewport) {
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public @Nullable GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
