// Stand-in for the game's SamplerCache (com.mojang.blaze3d.systems): one sampler per filter and address mode.
package com.mojang.blaze3d.systems;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public class SamplerCache {
    private final Map<FilterMode, GpuSampler> clampToEdge = new EnumMap<>(FilterMode.class);

    private final Map<FilterMode, GpuSampler> repeat = new EnumMap<>(FilterMode.class);

    public GpuSampler getClampToEdge(FilterMode filter) {
        return clampToEdge.computeIfAbsent(filter, f -> new GpuSampler(f, false));
    }

    public GpuSampler getRepeat(FilterMode filter) {
        return repeat.computeIfAbsent(filter, f -> new GpuSampler(f, true));
    }
}
