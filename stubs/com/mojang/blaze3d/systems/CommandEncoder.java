// Stand-in for the game's CommandEncoder (com.mojang.blaze3d.systems): opens render passes on the recording device.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.jetbrains.annotations.Nullable;

public class CommandEncoder {
    private final GpuDevice device;

    CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor) {
        return createRenderPass(label, colorTexture, clearColor, null, OptionalDouble.empty());
    }

    /** Clears the textures; the stand-in's hold no pixels. */
    public void clearColorAndDepthTextures(GpuTexture colorTexture, int clearColor, GpuTexture depthTexture, double clearDepth) {
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        slice.buffer().write(slice.offset(), data);
    }

    /**
     * This stub ignores clearColor, the depth texture and clearDepth, while the game's pass clears
     * the colour target when clearColor holds a value.
     */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor,
                                       @Nullable GpuTextureView depthTexture, OptionalDouble clearDepth) {
        return new RenderPass(device, label.get(), colorTexture);
    }
}
