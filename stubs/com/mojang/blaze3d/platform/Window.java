// Stand-in for the game's Window (com.mojang.blaze3d.platform): the game window; the stand-in has no keyboard, so no
// key is ever down.
package com.mojang.blaze3d.platform;

public final class Window {
    /** The GLFW window handle: none, the stand-in opens no window. */
    public long handle() {
        return 0L;
    }

    public boolean isKeyDown(int key) {
        return false;
    }
}
