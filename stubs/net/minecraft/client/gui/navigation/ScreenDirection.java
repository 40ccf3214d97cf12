// Stand-in for the game's ScreenDirection (net.minecraft.client.gui.navigation): up, down, left or right on the screen.
package net.minecraft.client.gui.navigation;

public enum ScreenDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT
}
