// Stand-in for the game's ByteBufferBuilder (com.mojang.blaze3d.vertex): the memory a BufferBuilder writes into.
// The stand-in BufferBuilder keeps its vertices itself, so this holds nothing.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    @Override
    public void close() {
    }
}
