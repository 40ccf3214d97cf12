// Stand-in for the game's TextColor (net.minecraft.network.chat): the color of a text, here by its chat format.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record TextColor(ChatFormatting format) {
    /** The color of {@code format}, or null when it is a style rather than a color. */
    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format) : null;
    }
}
