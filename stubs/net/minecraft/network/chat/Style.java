// Stand-in for the game's Style (net.minecraft.network.chat): how a text is shown; only its color.
package net.minecraft.network.chat;

public record Style(TextColor color) {
    public TextColor getColor() {
        return color;
    }
}
