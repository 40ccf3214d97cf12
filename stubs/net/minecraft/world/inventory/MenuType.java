// Stand-in for the game's MenuType (net.minecraft.world.inventory): a kind of container menu.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
}
