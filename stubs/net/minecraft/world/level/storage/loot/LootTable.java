// Stand-in for the game's LootTable (net.minecraft.world.level.storage.loot): the items a roll gives.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.lannetra.coolcatcore.internal.event.LootRolls;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<ResourceLocation> items;

    /** A table giving one of each item, every roll (the game's pools roll their entries). */
    public LootTable(List<ResourceLocation> items) {
        this.items = items;
    }

    public List<ItemStack> getRandomItems(LootContext context) {
        List<ItemStack> loot = new ArrayList<>();
        getRandomItemsRaw(context, loot::add);
        return loot;
    }

    public void getRandomItemsRaw(LootContext context, Consumer<ItemStack> output) {
        // CoolCatLib's LootTableMixin, at the head: the roll's loot is collected for MODIFY listeners.
        output = LootRolls.begin(this, context, output);
        for (ResourceLocation item : items) {
            output.accept(new ItemStack(BuiltInRegistries.ITEM.get(item)));
        }
        // CoolCatLib's LootTableMixin, at the return: the listeners change the loot, which then reaches the output.
        LootRolls.end(this, context);
    }
}
