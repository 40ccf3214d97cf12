// Stand-in for the game's Lighting (com.mojang.blaze3d.platform): the shader light directions; the stand-in lights nothing.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {
    }

    public static void setupFor3DItems() {
    }

    public static void setupForFlatItems() {
    }

    public static void setupLevel() {
    }
}
