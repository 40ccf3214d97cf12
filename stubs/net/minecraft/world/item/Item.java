// Stand-in for the game's Item (net.minecraft.world.item): a kind of item.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    @Override
    public Item asItem() {
        return this;
    }
}
