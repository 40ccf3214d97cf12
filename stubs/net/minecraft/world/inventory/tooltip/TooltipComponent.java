// Stand-in for the game's TooltipComponent (net.minecraft.world.inventory.tooltip): extra tooltip data of an item.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
