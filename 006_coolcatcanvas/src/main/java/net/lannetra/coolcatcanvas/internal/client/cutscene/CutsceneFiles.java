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

import net.lannetra.coolcatcanvas.api.cutscene.Cutscene;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.lannetra.coolcatcore.api.platform.Platform;
import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

/**
 * The cutscenes saved on the client - a JSON file per cutscene, named after it. They are read
 * once, on first use, and kept in memory after that.
 */
public final class CutsceneFiles {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static final Map<String, Cutscene> SAVED = new TreeMap<>();
    private static boolean loaded;

    private CutsceneFiles() {
    }

    /** The folder the saved cutscenes live in - next to the rest of the library's config. */
    public static Path folder() {
        return Platform.getConfigFolder().resolve("coolcatlib").resolve("cutscenes");
    }

    /** The id a saved cutscene is played by: {@code coolcatlib:saved/<name>}. */
    public static ResourceLocation id(String name) {
        return CoolCatCanvas.rl("saved/" + name);
    }

    /** Whether a name is a valid cutscene name - one the editor can write to a file and get back. */
    public static boolean isValidName(String name) {
        return !name.isEmpty() && name.length() <= 48 && name.chars()
                .allMatch(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-');
    }

    private static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;

        var folder = folder();
        if (!Files.isDirectory(folder)) {
            return;
        }

        try (var files = Files.list(folder)) {
            for (var file : files.toList()) {
                var fileName = file.getFileName().toString();
                if (!fileName.endsWith(".json")) {
                    continue;
                }
                var name = fileName.substring(0, fileName.length() - ".json".length());
                if (!isValidName(name)) {
                    continue;
                }
                try (Reader reader = Files.newBufferedReader(file)) {
                    SAVED.put(name, parse(JsonParser.parseReader(reader)));
                } catch (IOException | RuntimeException ex) {
                    CoolCatCanvas.LOGGER.warn("Couldn't read the saved cutscene {}: {}", file, ex.getMessage());
                }
            }
        } catch (IOException ex) {
            CoolCatCanvas.LOGGER.warn("Couldn't list the saved cutscenes in {}", folder, ex);
        }
    }

    static Cutscene parse(JsonElement json) {
        return Cutscene.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
    }

    /** The names of the saved cutscenes, in a stable order. */
    public static synchronized List<String> names() {
        load();
        return new ArrayList<>(SAVED.keySet());
    }

    /** The saved cutscene with a given name, or {@code null} if there is none. */
    public static synchronized @Nullable Cutscene get(String name) {
        load();
        return SAVED.get(name);
    }

    static synchronized @Nullable Cutscene get(ResourceLocation id) {
        if (!id.getNamespace().equals("coolcatlib") || !id.getPath().startsWith("saved/")) {
            return null;
        }
        return get(id.getPath().substring("saved/".length()));
    }

    /** The ids of the saved cutscenes. */
    static synchronized List<ResourceLocation> ids() {
        load();
        return SAVED.keySet().stream().map(CutsceneFiles::id).toList();
    }

    /** Saves a cutscene under a name, replacing one saved before, and returns the file written. */
    public static synchronized Path save(String name, Cutscene cutscene) throws IOException {
        load();

        var json = Cutscene.CODEC.encodeStart(JsonOps.INSTANCE, cutscene)
                .getOrThrow(IllegalArgumentException::new);
        var file = folder().resolve(name + ".json");
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file)) {
            GSON.toJson(json, writer);
        }
        SAVED.put(name, cutscene);
        return file;
    }
}
