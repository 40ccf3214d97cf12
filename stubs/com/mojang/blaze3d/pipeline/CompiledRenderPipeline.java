// Stand-in for the game's CompiledRenderPipeline (com.mojang.blaze3d.pipeline): a pipeline the device has compiled.
package com.mojang.blaze3d.pipeline;

public interface CompiledRenderPipeline {
    boolean isValid();
}
