/*
 * Holds the values for the VFX shaders' VfxInfo uniform block, set by the caller before each
 * write. It packs them in std140 layout: the 4x4 view matrix, then near, far, softness and
 * luminanceAlpha as one vector, then time padded with three zeros.
 */
package net.lannetra.coolcatcanvas.internal.client.vfx;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicGpuDataStorage;

import org.joml.Matrix4f;

final class VfxUniform implements DynamicGpuDataStorage.DynamicGpuData {
    static final String BLOCK = "VfxInfo";
    /**
     * Computed from the same mat4, vec4, vec4 sequence that write emits, so both must change
     * together.
     */
    static final int SIZE = new Std140SizeCalculator().putMat4f().putVec4().putVec4().get();

    final Matrix4f view = new Matrix4f();
    float near;
    float far;
    float softness;
    float luminanceAlpha;
    float time;

    @Override
    public void write(ByteBuffer buffer) {
        Std140Builder.intoBuffer(buffer)
                .putMat4f(view)
                .putVec4(near, far, softness, luminanceAlpha)
                .putVec4(time, 0.0F, 0.0F, 0.0F);
    }
}
