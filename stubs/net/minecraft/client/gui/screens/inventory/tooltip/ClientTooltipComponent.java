// Stand-in for the game's ClientTooltipComponent (net.minecraft.client.gui.screens.inventory.tooltip).
package net.minecraft.client.gui.screens.inventory.tooltip;

public interface ClientTooltipComponent {
}
