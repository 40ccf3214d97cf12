// Stand-in for the game's Item (net.minecraft.world.item): a kind of item.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    /** What an item's tooltip is built in. */
    public interface TooltipContext {
        TooltipContext EMPTY = of((Level) null);

        Level level();

        static TooltipContext of(Level level) {
            return () -> level;
        }
    }

    @Override
    public Item asItem() {
        return this;
    }
}
