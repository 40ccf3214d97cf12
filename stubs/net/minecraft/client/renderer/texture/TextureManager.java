// Stand-in for the game's TextureManager (net.minecraft.client.renderer.texture): a blank placeholder per location
// (there is no art here).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(ResourceLocation location) {
        return textures.computeIfAbsent(location, l -> new AbstractTexture(l.toString()));
    }

    public void register(ResourceLocation location, AbstractTexture texture) {
        textures.put(location, texture);
    }

    public void release(ResourceLocation location) {
        textures.remove(location);
    }
}
