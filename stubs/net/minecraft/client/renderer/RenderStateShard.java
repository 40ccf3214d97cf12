// Stand-in for the game's RenderStateShard (net.minecraft.client.renderer): one piece of a render type's state.
package net.minecraft.client.renderer;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public abstract class RenderStateShard {
    /** The texture shard: the texture a render type samples, if any. */
    public static class EmptyTextureStateShard extends RenderStateShard {
        private final @Nullable ResourceLocation texture;

        public EmptyTextureStateShard(@Nullable ResourceLocation texture) {
            this.texture = texture;
        }

        public Optional<ResourceLocation> cutoutTexture() {
            return Optional.ofNullable(texture);
        }
    }
}
