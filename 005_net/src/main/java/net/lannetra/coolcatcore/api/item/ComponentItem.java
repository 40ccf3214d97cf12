package net.lannetra.coolcatcore.api.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * An item that adds its own lines to the tooltip of its stacks.
 */
public interface ComponentItem {

    /**
     * Adds this item's lines for {@code stack}.
     *
     * @param stack   the stack the tooltip is for
     * @param tooltip the tooltip lines so far
     */
    void appendTooltip(ItemStack stack, List<Component> tooltip);

    /** Adds the lines of {@code stack}'s item when it is a {@link ComponentItem}. */
    static void onTooltip(ItemStack stack, List<Component> tooltip) {
        if (stack.getItem() instanceof ComponentItem item) {
            item.appendTooltip(stack, tooltip);
        }
    }
}
