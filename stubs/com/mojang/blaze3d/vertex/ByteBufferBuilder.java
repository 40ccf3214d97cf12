// Stand-in for the game's ByteBufferBuilder (com.mojang.blaze3d.vertex): the memory a BufferBuilder writes into.
// The stand-in BufferBuilder keeps its vertices itself, so this only holds its capacity.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
