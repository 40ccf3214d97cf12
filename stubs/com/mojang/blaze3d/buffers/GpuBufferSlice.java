// Stand-in for the game's GpuBufferSlice (com.mojang.blaze3d.buffers): a range of a GpuBuffer.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    /** The bytes of this slice (a read view). */
    public ByteBuffer data() {
        ByteBuffer all = buffer.data();
        all.position((int) offset).limit((int) (offset + length));
        return all.slice().order(ByteOrder.nativeOrder());
    }
}
