// Stand-in for the game's ItemStack (net.minecraft.world.item): a count of one item.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(0);

    private final Item item;
    private int count;

    public ItemStack(int count) {
        this.item = null;
        this.count = count;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    /** Whether the stack shows the enchantment glint; the stand-in's stacks carry no enchantments. */
    public boolean hasFoil() {
        return false;
    }

    public boolean isEmpty() {
        return count <= 0;
    }

    public int getCount() {
        return count;
    }
}
