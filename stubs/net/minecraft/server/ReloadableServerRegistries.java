// Stand-in for the game's ReloadableServerRegistries (net.minecraft.server): the data-pack registries such as loot
// tables.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.lannetra.coolcatcore.internal.event.LootRolls;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();

        /**
         * Reads the data packs' loot tables, {@code data/<namespace>/loot_table/<path>.json}: of the game's format
         * only each pool entry's item {@code name} is read, one item each.
         */
        public Holder(ResourceManager resources) {
            resources.listResources("loot_table", file -> file.getPath().endsWith(".json")).forEach((file, resource) -> {
                String path = file.getPath();
                ResourceLocation id = file.withPath(path.substring("loot_table/".length(), path.length() - ".json".length()));
                List<ResourceLocation> items = new ArrayList<>();
                try (Reader reader = resource.openAsReader()) {
                    for (JsonElement pool : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("pools")) {
                        for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                            items.add(ResourceLocation.parse(entry.getAsJsonObject().get("name").getAsString()));
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                lootTables.put(ResourceKey.create(Registries.LOOT_TABLE, id), new LootTable(items));
            });
        }

        public LootTable getLootTable(ResourceKey<LootTable> id) {
            LootTable table = lootTables.getOrDefault(id, LootTable.EMPTY);
            // CoolCatLib's ReloadableServerRegistriesHolderMixin, at the return: the table's id is kept for its rolls.
            LootRolls.remember(table, id);
            return table;
        }
    }
}
