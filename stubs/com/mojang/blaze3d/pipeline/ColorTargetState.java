// Stand-in for the game's ColorTargetState (com.mojang.blaze3d.pipeline): the blend a pipeline writes colour with.
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}
