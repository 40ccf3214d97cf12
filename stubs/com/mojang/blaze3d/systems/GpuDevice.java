// Stand-in for the game's GpuDevice (com.mojang.blaze3d.systems): compiles nothing and draws nothing; it keeps the
// draws of the render passes it opened, so a run can read what each frame drew.
package com.mojang.blaze3d.systems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;

public class GpuDevice {
    private final List<RenderPass.Draw> draws = new ArrayList<>();

    public GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
        return new GpuBuffer(label, usage, size);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this);
    }

    /** There is no GLSL compiler here: every pipeline that was built (it names both its shaders) compiles. */
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return () -> true;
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
