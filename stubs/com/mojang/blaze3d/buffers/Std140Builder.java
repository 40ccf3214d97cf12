// Stand-in for the game's Std140Builder (com.mojang.blaze3d.buffers): writes uniform values in std140 layout.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryStack;

/**
 * Writes vec3, vec4 and 4x4 matrix values, each padded to a 16-byte boundary counted from the
 * buffer's starting position. The game's builder also has scalar and vec2 puts, which this stub
 * lacks.
 */
public class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
        this.start = buffer.position();
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    public static Std140Builder onStack(MemoryStack stack, int size) {
        return new Std140Builder(stack.malloc(size));
    }

    private Std140Builder align(int alignment) {
        int at = buffer.position() - start;
        buffer.position(start + (at + alignment - 1) / alignment * alignment);
        return this;
    }

    public Std140Builder putVec3(float x, float y, float z) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putMat4f(Matrix4fc matrix) {
        align(16);
        for (float value : matrix.get(new float[16])) {
            buffer.putFloat(value);
        }
        return this;
    }

    /** The bytes written so far. */
    public ByteBuffer get() {
        return buffer.duplicate().flip().position(start);
    }
}
