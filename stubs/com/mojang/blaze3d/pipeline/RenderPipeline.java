// Stand-in for the game's RenderPipeline (com.mojang.blaze3d.pipeline): the shaders, uniforms, samplers, blend and
// vertex format a draw uses. Only what CoolCatLib calls.
package com.mojang.blaze3d.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds a pipeline's location, shaders, colour target, vertex format and integer defines, set
 * through the nested Builder.
 */
public class RenderPipeline {
    private final ResourceLocation location;
    private final ResourceLocation vertexShader;
    private final ResourceLocation fragmentShader;
    private final ColorTargetState colorTargetState;
    private final VertexFormat vertexFormat;
    private final Map<String, Integer> shaderDefines;

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.colorTargetState = builder.colorTargetState;
        this.vertexFormat = builder.vertexFormat;
        this.shaderDefines = Map.copyOf(builder.shaderDefines);
    }

    public static Builder builder() {
        return new Builder();
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public ResourceLocation getVertexShader() {
        return vertexShader;
    }

    public ResourceLocation getFragmentShader() {
        return fragmentShader;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    /** The values the shaders are compiled with, by name. */
    public Map<String, Integer> getShaderDefines() {
        return shaderDefines;
    }

    @Override
    public String toString() {
        return location.toString();
    }

    public static class Builder {
        private ResourceLocation location;
        private ResourceLocation vertexShader;
        private ResourceLocation fragmentShader;
        private ColorTargetState colorTargetState;
        private VertexFormat vertexFormat;
        private final Map<String, Integer> shaderDefines = new LinkedHashMap<>();

        public Builder withLocation(ResourceLocation location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(ResourceLocation shader) {
            this.vertexShader = shader;
            return this;
        }

        /** A vertex shader of the game's own, by path. */
        public Builder withVertexShader(String shader) {
            return withVertexShader(ResourceLocation.withDefaultNamespace(shader));
        }

        public Builder withShaderDefine(String name, int value) {
            shaderDefines.put(name, value);
            return this;
        }

        public Builder withFragmentShader(ResourceLocation shader) {
            this.fragmentShader = shader;
            return this;
        }

        // The stand-in compiles no shader: a pipeline's uniforms, samplers, culling and vertex mode are not kept.

        public Builder withUniform(String name, UniformType type) {
            return this;
        }

        public Builder withSampler(String name) {
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            this.vertexFormat = format;
            return this;
        }

        public RenderPipeline build() {
            if (location == null) {
                throw new IllegalStateException("A pipeline needs a location");
            }
            if (vertexShader == null || fragmentShader == null) {
                throw new IllegalStateException("Pipeline " + location + " needs a vertex and a fragment shader");
            }
            if (vertexFormat == null) {
                throw new IllegalStateException("Pipeline " + location + " needs a vertex format");
            }
            return new RenderPipeline(this);
        }
    }
}
