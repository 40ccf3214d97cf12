// Stand-in for the game's LootTable (net.minecraft.world.level.storage.loot): the items a roll gives.
package net.minecraft.world.level.storage.loot;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();
}
