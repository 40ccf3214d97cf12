// Stand-in for the game's GpuDevice (com.mojang.blaze3d.systems): draws nothing; it keeps the draws of the render
// passes it opened, so a run can read what each frame drew. It compiles no GLSL, but looks a pipeline's shaders up in
// the client resources as the game does: a missing one is logged and leaves the pipeline invalid.
package com.mojang.blaze3d.systems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpuDevice {
    private static final Logger LOGGER = LoggerFactory.getLogger(GpuDevice.class);
    private final List<RenderPass.Draw> draws = new ArrayList<>();
    private final Map<RenderPipeline, CompiledRenderPipeline> pipelines = new HashMap<>();

    public GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
        return new GpuBuffer(label, usage, size);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this);
    }

    /** Compiled once until the next resource reload: valid when both its shaders are in the client resources. */
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return pipelines.computeIfAbsent(pipeline, p -> {
            boolean valid = shader(p.getVertexShader(), "vertex", ".vsh")
                    & shader(p.getFragmentShader(), "fragment", ".fsh");
            return () -> valid;
        });
    }

    /** The game reads {@code <namespace>:shaders/<path>.vsh} (or {@code .fsh}) from the client resources. */
    private static boolean shader(ResourceLocation id, String type, String extension) {
        // The game's own shaders ship in its jar; the stand-in has none of them and takes them as there.
        if (id.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE)) return true;
        ResourceLocation file = id.withPath(path -> "shaders/" + path + extension);
        if (Minecraft.getInstance().getResourceManager().getResource(file).isPresent()) return true;
        LOGGER.error("Couldn't find source for {} shader ({})", type, id);
        return false;
    }

    /** The shader manager's reload drops the compiled pipelines, as the game's does. */
    public void clearPipelineCache() {
        pipelines.clear();
    }

    void record(RenderPass.Draw draw) {
        draws.add(draw);
    }

    /** Every draw recorded since the last {@link #clearDraws}, in order. */
    public List<RenderPass.Draw> draws() {
        return Collections.unmodifiableList(draws);
    }

    /** Forgets the recorded draws: the host's frame starts with this. */
    public void clearDraws() {
        draws.clear();
    }
}
