// Stand-in for the game's PostChain (net.minecraft.client.renderer): a post effect read from post_effect/<path>.json.
// It runs nothing: it records each time it is processed, with the uniforms set at that time.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class PostChain {
    public static final ResourceLocation MAIN_TARGET_ID = ResourceLocation.withDefaultNamespace("main");

    /** One recorded run: the target it ran over and the uniforms it had. */
    public record Pass(ResourceLocation id, RenderTarget target, Map<String, float[]> uniforms) {
    }

    private final ResourceLocation id;
    private final Map<String, float[]> uniforms = new LinkedHashMap<>();
    private final List<Pass> processed = new ArrayList<>();

    public PostChain(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() {
        return id;
    }

    public void setUniform(String name, float... values) {
        uniforms.put(name, values.clone());
    }

    public void setUniform(String name, int... values) {
        float[] copy = new float[values.length];
        for (int i = 0; i < values.length; i++) copy[i] = values[i];
        uniforms.put(name, copy);
    }

    public void process(RenderTarget target, GraphicsResourceAllocator allocator) {
        Map<String, float[]> copy = new LinkedHashMap<>();
        uniforms.forEach((name, values) -> copy.put(name, values.clone()));
        processed.add(new Pass(id, target, copy));
    }

    /** The runs so far, oldest first. */
    public List<Pass> processed() {
        return processed;
    }
}
