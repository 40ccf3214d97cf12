// Stand-in for the game's DimensionDataStorage (net.minecraft.world.level.storage): a level's saved data by name, read
// from and written to the level's data folder ({@code <name>.dat}, the tag as JSON in the stand-in).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag tag = read(name);
            if (tag != null) {
                // The factory's data-fix type is ignored here, while the game's storage upgrades
                // old saved data with it before deserializing.
                data = factory.deserializer().apply(tag, registries);
                cache.put(name, data);
            }
        }
        return (T) data;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    /** Writes every dirty saved data to its file. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            try {
                Files.createDirectories(dataFolder);
                Files.writeString(file(name), NbtOps.INSTANCE.toJson(data.save(new CompoundTag(), registries)).toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }

    private CompoundTag read(String name) {
        Path file = file(name);
        if (!Files.isRegularFile(file)) return null;
        try {
            return (CompoundTag) NbtOps.INSTANCE.fromJson(JsonParser.parseString(Files.readString(file)));
        } catch (IOException e) {
            // A read failure is thrown here, where the game's storage logs the error and treats
            // the data as absent.
            throw new UncheckedIOException(e);
        }
    }

    private Path file(String name) {
        return dataFolder.resolve(name + ".dat");
    }
}
