package net.lannetra.coolcatcanvas.api.client.registry;

import com.mojang.serialization.MapCodec;

import net.lannetra.coolcatcore.internal.mixin.client.SpecialModelRenderersAccessor;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers special item model renderers by id, so item models can refer to them.
 */
public final class ItemRendererRegistry {

    private ItemRendererRegistry() {}

    public static void register(ResourceLocation id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) {
        SpecialModelRenderersAccessor.coolcatlib$idMapper().put(id, codec);
    }
}
