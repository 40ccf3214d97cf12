// Stand-in for the game's Std140SizeCalculator (com.mojang.blaze3d.buffers): sizes a uniform block in std140 layout.
package com.mojang.blaze3d.buffers;

public class Std140SizeCalculator {
    private int size;

    private Std140SizeCalculator align(int alignment) {
        size = (size + alignment - 1) / alignment * alignment;
        return this;
    }

    public Std140SizeCalculator putVec4() {
        align(16).size += 16;
        return this;
    }

    public Std140SizeCalculator putMat4f() {
        align(16).size += 64;
        return this;
    }

    public int get() {
        return size;
    }
}
