// Stand-in for the game's ChatFormatting (net.minecraft): the chat colors and styles a text can be given.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY,
    GRAY,
    GOLD,
    RED,
    BOLD;

    public boolean isColor() {
        return this != BOLD;
    }
}
