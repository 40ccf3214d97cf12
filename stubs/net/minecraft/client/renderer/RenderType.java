// Stand-in for the game's RenderType (net.minecraft.client.renderer): a named render state, with its texture if any.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final @Nullable ResourceLocation texture;

    protected RenderType(String name, @Nullable ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** The same type for the same name and texture, as the game's caches give. */
    private static RenderType of(String name, @Nullable ResourceLocation texture) {
        return TYPES.computeIfAbsent(texture == null ? name : name + "[" + texture + "]", key -> new CompositeRenderType(name, texture));
    }

    public static RenderType solid() {
        return of("solid", null);
    }

    public static RenderType translucent() {
        return of("translucent", null);
    }

    public static RenderType lines() {
        return of("lines", null);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return of("entity_solid", texture);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return of("entity_cutout", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return of("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return of("entity_translucent", texture);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return of("entity_translucent_cull", texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return of("entity_translucent_emissive", texture);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return of("item_entity_translucent_cull", texture);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return of("eyes", texture);
    }

    public static RenderType outline(ResourceLocation texture) {
        return of("outline", texture);
    }

    public static RenderType text(ResourceLocation texture) {
        return of("text", texture);
    }

    public static RenderType entityGlint() {
        return of("entity_glint", null);
    }

    public String name() {
        return name;
    }

    public @Nullable ResourceLocation texture() {
        return texture;
    }

    @Override
    public String toString() {
        // Gives only the name, with the texture in brackets; the game's composite render types
        // print their whole state as well.
        return texture == null ? name : name + "[" + texture + "]";
    }

    /** A render type made of state shards; the stand-in's shards are its texture only. */
    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, @Nullable ResourceLocation texture) {
            super(name, texture);
            this.state = new CompositeState(new RenderStateShard.EmptyTextureStateShard(texture));
        }

        public CompositeState state() {
            return state;
        }
    }

    public static final class CompositeState {
        public final RenderStateShard.EmptyTextureStateShard textureState;

        CompositeState(RenderStateShard.EmptyTextureStateShard textureState) {
            this.textureState = textureState;
        }
    }
}
