/*
 * A one-method callback that draws extra decoration over an item, given the graphics, font, stack
 * and offsets.
 */
package net.lannetra.coolcatcore.api.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemDecorator {
    void extract(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int xOffset, int yOffset);
}
