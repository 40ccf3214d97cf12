// Stand-in for the game's TextureManager (net.minecraft.client.renderer.texture): a blank placeholder per location
// (there is no art here). As the game does, a texture asked for by location is looked up in the client resources when
// first asked for; a missing one is logged (the game draws its missing-texture pattern in its place).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TextureManager.class);
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(ResourceLocation location) {
        return textures.computeIfAbsent(location, l -> {
            // The game's own textures ship in its jar; the stand-in has none of them and takes them as there.
            if (!l.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE)
                    && Minecraft.getInstance().getResourceManager().getResource(l).isEmpty()) {
                LOGGER.error("Failed to load texture {}: no such file in the resources", l);
            }
            return new AbstractTexture(l.toString());
        });
    }

    public void register(ResourceLocation location, AbstractTexture texture) {
        textures.put(location, texture);
    }

    public void release(ResourceLocation location) {
        textures.remove(location);
    }
}
