// Stand-in for the game's ModelManager (net.minecraft.client.resources.model): the baked models by location. A model
// is "baked" when its models/<path>.json is found; it draws nothing (blank placeholder art).
package net.minecraft.client.resources.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class ModelManager {
    private static final BakedModel MISSING = new Baked(ResourceLocation.withDefaultNamespace("builtin/missing"));

    private final Map<ResourceLocation, BakedModel> models = new HashMap<>();

    private final BlockStateModelSet blockStateModels = new BlockStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModels;
    }

    public BakedModel getMissingModel() {
        return MISSING;
    }

    public BakedModel getModel(ResourceLocation location) {
        return models.getOrDefault(location, MISSING);
    }

    /** Loads the named models whose files exist; the others stay missing. */
    public void reload(ResourceManager resources, Collection<ResourceLocation> locations) {
        models.clear();
        for (ResourceLocation location : locations) {
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "models/" + location.getPath() + ".json");
            if (resources.getResource(file).isPresent()) {
                models.put(location, new Baked(location));
            }
        }
    }

    /** A model loaded from {@code location}. */
    public record Baked(ResourceLocation location) implements BakedModel {
        @Override
        public boolean usesBlockLight() {
            return true;
        }
    }
}
