// Stand-in for the game's Window (com.mojang.blaze3d.platform): the game window; the stand-in holds which keys are down.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class Window {
    private final Set<Integer> keysDown = new HashSet<>();

    /** The GLFW window handle: none, the stand-in opens no window. */
    public long handle() {
        return 0L;
    }

    /** Holds or lets go of a key, by GLFW key code (the host's keyboard). */
    public void setKeyDown(int key, boolean down) {
        if (down) {
            keysDown.add(key);
        } else {
            keysDown.remove(key);
        }
    }

    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }
}
