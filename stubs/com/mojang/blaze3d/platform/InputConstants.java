// Stand-in for the game's InputConstants (com.mojang.blaze3d.platform): key codes and the keys a binding can name.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int KEY_K = GLFW.GLFW_KEY_K;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {
    }

    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public Component getDisplayName() {
            // The game names keys like key.keyboard.k; this stub appends the numeric code instead.
            String name = value == GLFW.GLFW_KEY_UNKNOWN ? "key.keyboard.unknown" : "key.keyboard." + value;
            return Component.translatable(name);
        }
    }
}
