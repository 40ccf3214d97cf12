// Stand-in for the game's ItemColors (net.minecraft.client.color.item): the item tints by item.
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;

import net.lannetra.coolcatcore.internal.client.ItemColorHooks;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class ItemColors {
    private final Map<Item, ItemColor> colors = new HashMap<>();

    public static ItemColors createDefault(BlockColors blockColors) {
        ItemColors itemColors = new ItemColors();
        // The program's item colors mixin hooks in at the return: the colors registered so far are added.
        ItemColorHooks.onCreated(itemColors);
        return itemColors;
    }

    public void register(ItemColor color, ItemLike... items) {
        for (ItemLike item : items) {
            colors.put(item.asItem(), color);
        }
    }

    /** The tint of a layer, -1 for none. */
    public int getColor(ItemStack stack, int tintIndex) {
        ItemColor color = colors.get(stack.getItem());
        return color == null ? -1 : color.getColor(stack, tintIndex);
    }
}
