// Stand-in for the game's CreativeModeTab (net.minecraft.world.item): a tab of the creative inventory.
package net.minecraft.world.item;

public class CreativeModeTab {
    public static class Builder {
    }
}
