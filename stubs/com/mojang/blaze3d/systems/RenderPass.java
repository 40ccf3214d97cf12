// Stand-in for the game's RenderPass (com.mojang.blaze3d.systems): records each draw (pipeline, bound textures,
// uniforms and the vertices drawn) with the device instead of drawing it. A pipeline is compiled as it is set, as the
// game does; a draw with one that did not compile draws nothing.
package com.mojang.blaze3d.systems;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;

public class RenderPass implements AutoCloseable {
    /**
     * One recorded draw: the pass's label and colour target, the pipeline, what was bound, and the vertices drawn
     * (read back from the bound vertex buffer in the pipeline's vertex format).
     */
    public record Draw(String label, GpuTextureView target, RenderPipeline pipeline, Map<String, GpuTextureView> textures,
                       Map<String, GpuBufferSlice> uniforms, List<BufferBuilder.Vertex> vertices) {
    }

    private final GpuDevice device;
    private final String label;
    private final GpuTextureView target;
    private RenderPipeline pipeline;
    private CompiledRenderPipeline compiled;
    private final Map<String, GpuTextureView> textures = new LinkedHashMap<>();
    private final Map<String, GpuBufferSlice> uniforms = new LinkedHashMap<>();
    private GpuBuffer vertexBuffer;
    private boolean closed;

    RenderPass(GpuDevice device, String label, GpuTextureView target) {
        this.device = device;
        this.label = label;
        this.target = target;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
        this.compiled = device.precompilePipeline(pipeline);
    }

    public void setUniform(String name, GpuBufferSlice value) {
        uniforms.put(name, value);
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
        textures.put(name, texture);
    }

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
        this.vertexBuffer = buffer;
    }

    public void draw(int firstVertex, int vertexCount) {
        if (closed) {
            throw new IllegalStateException("Draw in a closed render pass");
        }
        if (pipeline == null) {
            throw new IllegalStateException("Draw without a pipeline");
        }
        if (!compiled.isValid()) {
            return;
        }
        List<BufferBuilder.Vertex> vertices = vertexBuffer == null ? List.of()
                : pipeline.getVertexFormat().unpack(vertexBuffer.data(), firstVertex, vertexCount);
        device.record(new Draw(label, target, pipeline, Map.copyOf(textures), Map.copyOf(uniforms),
                vertices));
    }

    @Override
    public void close() {
        closed = true;
    }
}
