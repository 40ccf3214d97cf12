// Stand-in for the game's MultiPackResourceManager (net.minecraft.server.packs.resources): serves one pack type's files
// (assets/ or data/) from a list of pack roots, folders or zip/jar files; a later pack overrides an earlier one.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/**
 * Unlike the game's class, which is built from opened pack objects, this stub takes file paths: a
 * folder is read directly, a regular file is opened as a zip file system, and a root that is
 * neither, fails to open or lacks the pack type's folder is dropped; each resource's pack id is
 * its pack root's path string rather than a pack's id.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    private final List<Path> packs = new ArrayList<>();

    public MultiPackResourceManager(PackType type, List<Path> roots) {
        this.type = type;
        for (Path root : roots) {
            Path pack = openRoot(root);
            if (pack != null && Files.isDirectory(pack.resolve(type.getDirectory()))) {
                packs.add(pack);
            }
        }
    }

    private static Path openRoot(Path root) {
        if (Files.isDirectory(root)) return root;
        if (!Files.isRegularFile(root)) return null;
        try {
            FileSystem zip = FileSystems.newFileSystem(root);
            return zip.getPath("/");
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            Path file = packs.get(i).resolve(type.getDirectory()).resolve(location.getNamespace()).resolve(location.getPath());
            if (Files.isRegularFile(file)) {
                return Optional.of(new Resource(packs.get(i).toString(), file));
            }
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Path pack : packs) {
            Path types = pack.resolve(type.getDirectory());
            for (String namespace : namespacesIn(types)) {
                Path base = types.resolve(namespace);
                Path folder = base.resolve(path);
                if (!Files.isDirectory(folder)) continue;
                try (Stream<Path> files = Files.walk(folder)) {
                    files.filter(Files::isRegularFile).forEach(file -> {
                        String relative = base.relativize(file).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.tryBuild(namespace, relative);
                        if (id != null && filter.test(id)) {
                            found.put(id, new Resource(pack.toString(), file));
                        }
                    });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return new LinkedHashMap<>(found);
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> namespaces = new TreeSet<>();
        packs.forEach(pack -> namespaces.addAll(namespacesIn(pack.resolve(type.getDirectory()))));
        return namespaces;
    }

    private static List<String> namespacesIn(Path types) {
        try (Stream<Path> entries = Files.list(types)) {
            return entries.filter(Files::isDirectory)
                .map(p -> p.getFileName().toString().replace("/", ""))
                .filter(ResourceLocation::isValidNamespace)
                .toList();
        } catch (IOException e) {
            return List.of();
        }
    }
}
