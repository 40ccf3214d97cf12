// Stand-in for the game's KeyMapping (net.minecraft.client): a named key binding that counts presses and knows whether it is held.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    protected InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.key = InputConstants.Type.KEYSYM.getOrCreate(keyCode);
        ALL.add(this);
    }

    public String getName() {
        return name;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    /** Takes one press, if one is waiting. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** A press of {@code key}: counted by every binding on it. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) {
                mapping.clickCount++;
            }
        }
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) {
                mapping.setDown(down);
            }
        }
    }

    /** Reads every keyboard binding's held state back from the window. */
    public static void setAll() {
        var window = Minecraft.getInstance().getWindow();
        for (KeyMapping mapping : ALL) {
            if (mapping.key.getType() == InputConstants.Type.KEYSYM && !mapping.key.equals(InputConstants.UNKNOWN)) {
                mapping.setDown(InputConstants.isKeyDown(window, mapping.key.getValue()));
            }
        }
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL) {
            mapping.setDown(false);
        }
    }

    public record Category(ResourceLocation id) {
        public static final Category MISC = new Category(ResourceLocation.withDefaultNamespace("misc"));
    }
}
