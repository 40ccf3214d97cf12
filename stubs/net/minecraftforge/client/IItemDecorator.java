// Stand-in for Forge's IItemDecorator (net.minecraftforge.client): draws over an item in a GUI slot.
package net.minecraftforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface IItemDecorator {
    /** {@return whether the render state changed} */
    boolean render(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int xOffset, int yOffset);
}
