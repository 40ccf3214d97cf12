// Stand-in for Forge's ItemDecoratorHandler (net.minecraftforge.client): the decorators registered for each item,
// drawn after the item's own decorations.
package net.minecraftforge.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemDecoratorHandler {
    private static final Map<Item, List<IItemDecorator>> DECORATORS = new HashMap<>();
    private static final ItemDecoratorHandler EMPTY = new ItemDecoratorHandler(List.of());

    private final List<IItemDecorator> decorators;

    private ItemDecoratorHandler(List<IItemDecorator> decorators) {
        this.decorators = decorators;
    }

    /** The registered decorators by item, filled by the RegisterItemDecorationsEvent. */
    public static Map<Item, List<IItemDecorator>> decorators() {
        return DECORATORS;
    }

    public static ItemDecoratorHandler of(ItemStack stack) {
        List<IItemDecorator> found = DECORATORS.get(stack.getItem());
        // The list is copied on each call, so decorators added later appear on the next call;
        // Forge builds its lookup once instead.
        return found == null ? EMPTY : new ItemDecoratorHandler(List.copyOf(found));
    }

    public void render(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int xOffset, int yOffset) {
        for (IItemDecorator decorator : decorators) {
            decorator.render(graphics, font, stack, xOffset, yOffset);
        }
    }
}
