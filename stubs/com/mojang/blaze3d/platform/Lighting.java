// Stand-in for the game's Lighting (com.mojang.blaze3d.platform): the shader light directions; the stand-in lights nothing.
package com.mojang.blaze3d.platform;

public final class Lighting {
    /** The size of the lights block: two light directions. */
    public static final int UBO_SIZE = 32;

    /** The light setups the game switches between. */
    public enum Entry {
        LEVEL
    }

    /** Selects a light setup for the next draws. */
    public void setupFor(Entry entry) {
    }

    public static void setupFor3DItems() {
    }

    public static void setupForFlatItems() {
    }

    public static void setupLevel() {
    }
}
