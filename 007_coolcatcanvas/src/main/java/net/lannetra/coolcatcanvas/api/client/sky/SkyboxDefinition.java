package net.lannetra.coolcatcanvas.api.client.sky;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * What a skybox draws: its layers, each at a stage of the vanilla sky, and the vanilla elements it hides.
 * Read from {@code skybox/<path>.json} or built in code.
 *
 * @param layers drawn in order within their stage
 * @param hide   vanilla elements faded out as the skybox is blended in
 */
public record SkyboxDefinition(List<Layer> layers, List<VanillaSky> hide) {

    public static final Codec<SkyboxDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Layer.CODEC.listOf().fieldOf("layers").forGetter(SkyboxDefinition::layers),
            VanillaSky.CODEC.listOf().optionalFieldOf("hide", List.of()).forGetter(SkyboxDefinition::hide))
            .apply(instance, SkyboxDefinition::new));

    public SkyboxDefinition {
        layers = List.copyOf(layers);
        hide = List.copyOf(hide);
    }

    /**
     * A textured box around the camera.
     *
     * @param alpha the layer's opacity when the skybox is fully blended in
     */
    public record Layer(ResourceLocation texture, SkyLayerStage stage, SkyBlend blend, float alpha) {

        public static final Codec<Layer> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                ResourceLocation.CODEC.fieldOf("texture").forGetter(Layer::texture),
                SkyLayerStage.CODEC.optionalFieldOf("stage", SkyLayerStage.BEHIND_CELESTIALS).forGetter(Layer::stage),
                SkyBlend.CODEC.optionalFieldOf("blend", SkyBlend.ALPHA).forGetter(Layer::blend),
                Codec.FLOAT.optionalFieldOf("alpha", 1f).forGetter(Layer::alpha))
                .apply(instance, Layer::new));
    }
}
