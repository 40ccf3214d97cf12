// Stand-in for the game's NativeImage (com.mojang.blaze3d.platform): a decoded image's size; the pixels are not kept.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NativeImage implements AutoCloseable {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final int width;
    private final int height;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Reads a PNG's size from its header; anything else is refused, as the game refuses it. */
    public static NativeImage read(byte[] bytes) throws IOException {
        if (bytes.length < 24) throw new IOException("Bad PNG: too short");
        for (int i = 0; i < PNG.length; i++) {
            if (bytes[i] != PNG[i]) throw new IOException("Bad PNG: no signature");
        }
        ByteBuffer header = ByteBuffer.wrap(bytes, 16, 8);
        return new NativeImage(header.getInt(), header.getInt());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
    }
}
