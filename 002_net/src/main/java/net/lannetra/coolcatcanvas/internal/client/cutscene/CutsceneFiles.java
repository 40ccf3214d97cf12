/*
 * Keeps the cutscenes stored as JSON files in a config folder, held in memory in a map sorted by
 * name. The map is filled lazily: every public accessor and save first call load, which scans the
 * folder once per run. After that, only save adds entries, so files dropped into the folder later
 * are not seen. Each saved name maps to an id under "saved/", which get(ResourceLocation) turns
 * back into a name. parse is shared with the manager for cutscenes that come from packs.
 */
package net.lannetra.coolcatcanvas.internal.client.cutscene;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.lannetra.coolcatcanvas.api.cutscene.Cutscene;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.lannetra.coolcatcore.api.platform.Platform;
import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

/** The cutscenes saved on this machine (the editor's library). */
public final class CutsceneFiles {
    /**
     * Pretty printing and no HTML escaping keep saved files readable, with characters such as <
     * and = written as they are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /** Sorted by name. */
    private static final Map<String, Cutscene> SAVED = new TreeMap<>();
    /**
     * Set before the scan begins, so a scan that fails partway is not retried; the map keeps
     * whatever was read.
     */
    private static boolean loaded;

    private CutsceneFiles() {
    }

    /** {@code <config>/coolcatcanvas/cutscenes}, moved over from the old {@code coolcatlib} folder if only that one exists. */
    public static Path folder() {
        Path folder = Platform.getConfigFolder().resolve("coolcatcanvas").resolve("cutscenes");
        Path old = Platform.getConfigFolder().resolve("coolcatlib").resolve("cutscenes");
        // The move only happens when the new folder is absent, so an existing new folder is never
        // overwritten.
        if (!Files.exists(folder) && Files.isDirectory(old)) {
            try {
                Files.createDirectories(folder.getParent());
                Files.move(old, folder);
            } catch (IOException error) {
                // When the move fails, the old folder is used so its cutscenes can still be read
                // and written.
                return old;
            }
        }
        return folder;
    }

    /** The identifier a saved cutscene answers to, usable exactly like one bundled with a pack. */
    public static ResourceLocation id(String name) {
        return CoolCatCanvas.rl("saved/" + name);
    }

    public static boolean isValidName(String name) {
        // Allows 1 to 48 characters, each a lowercase letter, digit, underscore or hyphen:
        // "intro-2" passes, "Intro" and "" fail.
        return !name.isEmpty() && name.length() <= 48
                && name.chars().allMatch(character -> (character >= 'a' && character <= 'z')
                || (character >= '0' && character <= '9') || character == '_' || character == '-');
    }

    private static synchronized void load() {
        if (loaded) return;
        loaded = true;
        Path folder = folder();
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.toList()) {
                String fileName = file.getFileName().toString();
                if (!fileName.endsWith(".json")) continue;
                // Drops the five characters of ".json": "intro.json" becomes "intro".
                String name = fileName.substring(0, fileName.length() - 5);
                // Files whose names fail the rule are ignored without a warning.
                if (!isValidName(name)) continue;
                try (Reader reader = Files.newBufferedReader(file)) {
                    SAVED.put(name, parse(JsonParser.parseReader(reader)));
                } catch (IOException | RuntimeException error) {
                    CoolCatCanvas.LOGGER.warn("Couldn't read the saved cutscene {}: {}", file, error.getMessage());
                }
            }
        } catch (IOException error) {
            CoolCatCanvas.LOGGER.warn("Couldn't list the saved cutscenes in {}", folder, error);
        }
    }

    static Cutscene parse(JsonElement json) {
        // Codec errors surface as JsonParseException, a RuntimeException, which load catches per
        // file.
        return Cutscene.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
    }

    public static synchronized List<String> names() {
        load();
        // Returns a copy in sorted order, so callers can't change the map through it.
        return new ArrayList<>(SAVED.keySet());
    }

    public static synchronized @Nullable Cutscene get(String name) {
        load();
        return SAVED.get(name);
    }

    static synchronized @Nullable Cutscene get(ResourceLocation id) {
        // Only this namespace with a "saved/" path resolves: "coolcatcanvas:saved/intro" looks up
        // "intro", and anything else gives null.
        if (!id.getNamespace().equals("coolcatcanvas") || !id.getPath().startsWith("saved/")) return null;
        return get(id.getPath().substring("saved/".length()));
    }

    static synchronized List<ResourceLocation> ids() {
        load();
        return SAVED.keySet().stream().map(CutsceneFiles::id).toList();
    }

    /**
     * The cutscene is encoded before any file is touched, so a codec failure throws
     * IllegalArgumentException and leaves disk and map unchanged.
     */
    public static synchronized Path save(String name, Cutscene cutscene) throws IOException {
        load();
        JsonElement json = Cutscene.CODEC.encodeStart(JsonOps.INSTANCE, cutscene)
                .getOrThrow(IllegalArgumentException::new);
        Path file = folder().resolve(name + ".json");
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file)) {
            GSON.toJson(json, writer);
        }
        // The map is updated only after the write succeeds, so an IOException leaves the old entry
        // in place.
        SAVED.put(name, cutscene);
        return file;
    }
}
