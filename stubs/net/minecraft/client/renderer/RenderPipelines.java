// Stand-in for the game's RenderPipelines (net.minecraft.client.renderer): only the pipelines CoolCatLib names.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
            .withLocation(ResourceLocation.withDefaultNamespace("pipeline/gui_textured"))
            .withVertexShader(ResourceLocation.withDefaultNamespace("core/position_tex_color"))
            .withFragmentShader(ResourceLocation.withDefaultNamespace("core/position_tex_color"))
            .withSampler("Sampler0")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
            .build();
}
