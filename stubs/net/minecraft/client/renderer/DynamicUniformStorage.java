// Stand-in for the game's DynamicUniformStorage (net.minecraft.client.renderer): per-frame uniform blocks written into
// a buffer, one slice per block.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

public class DynamicUniformStorage<T extends DynamicUniformStorage.DynamicUniform> implements AutoCloseable {
    public interface DynamicUniform {
        void write(ByteBuffer buffer);
    }

    private final String label;
    private final int blockSize;
    private GpuBuffer frame;

    /**
     * initialCapacity is ignored: each writeUniforms call allocates a fresh buffer, where the
     * game's storage reuses a growing ring buffer across frames.
     */
    public DynamicUniformStorage(String label, int blockSize, int initialCapacity) {
        this.label = label;
        this.blockSize = blockSize;
    }

    @SafeVarargs
    public final GpuBufferSlice[] writeUniforms(T... uniforms) {
        ByteBuffer data = ByteBuffer.allocate(Math.max(1, uniforms.length) * blockSize).order(ByteOrder.nativeOrder());
        for (int i = 0; i < uniforms.length; i++) {
            data.position(i * blockSize);
            uniforms[i].write(data.slice().order(ByteOrder.nativeOrder()));
        }
        data.clear();
        frame = new GpuBuffer(() -> label, GpuBuffer.USAGE_UNIFORM, data);
        GpuBufferSlice[] slices = new GpuBufferSlice[uniforms.length];
        for (int i = 0; i < uniforms.length; i++) {
            slices[i] = frame.slice((long) i * blockSize, blockSize);
        }
        return slices;
    }

    public void endFrame() {
        frame = null;
    }

    @Override
    public void close() {
        frame = null;
    }
}
