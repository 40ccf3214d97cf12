// Stand-in for the game's GpuBuffer (com.mojang.blaze3d.buffers): a buffer "on the GPU" that keeps its bytes in memory.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

public class GpuBuffer {
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_UNIFORM = 128;

    private final ByteBuffer data;

    public GpuBuffer(Supplier<String> label, int usage, int size) {
        // Usage is ignored, so writes skip the game's USAGE_COPY_DST check.
        this.data = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    /** A buffer holding a copy of the remaining bytes of {@code contents}. */
    public GpuBuffer(Supplier<String> label, int usage, ByteBuffer contents) {
        this(label, usage, contents.remaining());
        data.put(contents.duplicate()).flip();
    }

    public int size() {
        return data.capacity();
    }

    /** The buffer's bytes (a read view). */
    public ByteBuffer data() {
        return data.duplicate().order(ByteOrder.nativeOrder()).clear();
    }

    /** Copies {@code contents} into the buffer at {@code offset}. */
    public void write(long offset, ByteBuffer contents) {
        ByteBuffer target = data.duplicate();
        target.position((int) offset);
        target.put(contents.duplicate());
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public GpuBufferSlice slice(long offset, long length) {
        return new GpuBufferSlice(this, offset, length);
    }
}
