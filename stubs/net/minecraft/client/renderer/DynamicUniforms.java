// Stand-in for the game's DynamicUniforms (net.minecraft.client.renderer): the per-draw transform block, written into
// its own buffer in std140 layout (model view, colour modulator, model offset, texture matrix).
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public class DynamicUniforms {
    public static final int TRANSFORM_UBO_SIZE = 160;

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset,
                                         Matrix4fc textureMatrix) {
        ByteBuffer data = ByteBuffer.allocate(TRANSFORM_UBO_SIZE).order(ByteOrder.nativeOrder());
        Std140Builder.intoBuffer(data).putMat4f(modelView)
                .putVec4(colorModulator.x(), colorModulator.y(), colorModulator.z(), colorModulator.w())
                .putVec3(modelOffset.x(), modelOffset.y(), modelOffset.z()).putMat4f(textureMatrix);
        return new GpuBuffer(() -> "Dynamic transforms", GpuBuffer.USAGE_UNIFORM, data.clear()).slice();
    }
}
