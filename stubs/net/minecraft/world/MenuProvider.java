// Stand-in for the game's MenuProvider (net.minecraft.world): makes the menu a player opens.
package net.minecraft.world;

public interface MenuProvider {
}
