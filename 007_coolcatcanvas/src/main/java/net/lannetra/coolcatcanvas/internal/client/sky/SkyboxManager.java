package net.lannetra.coolcatcanvas.internal.client.sky;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.serialization.JsonOps;

import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.lannetra.coolcatcanvas.api.client.sky.SkyBlend;
import net.lannetra.coolcatcanvas.api.client.sky.SkyLayerStage;
import net.lannetra.coolcatcanvas.api.client.sky.Skybox;
import net.lannetra.coolcatcanvas.api.client.sky.SkyboxDefinition;
import net.lannetra.coolcatcanvas.api.client.sky.VanillaSky;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * The registered skyboxes: reads their definition files, tells the sky how much of each vanilla element is left,
 * and draws their layers at each stage of the sky.
 */
public final class SkyboxManager {
    /** Where definition files live: {@code <namespace>:skybox/<path>.json}. */
    private static final FileToIdConverter DEFINITIONS = FileToIdConverter.json("skybox");
    /** Half the edge of the box the layers are drawn on. */
    private static final float SIZE = 100f;

    private static final Map<ResourceLocation, SkyboxImpl> SKYBOXES = new LinkedHashMap<>();
    private static final Map<SkyBlend, RenderPipeline> PIPELINES = new EnumMap<>(SkyBlend.class);

    private SkyboxManager() {}

    /**
     * Registers a skybox, replacing (and disabling) one registered before with the same id.
     *
     * @param file       the definition file's id, read now and on every reload; or {@code null}
     * @param definition the definition given in code, when {@code file} is {@code null}
     */
    public static Skybox register(ResourceLocation id, @Nullable ResourceLocation file, @Nullable SkyboxDefinition definition) {
        SkyboxImpl skybox = new SkyboxImpl(id, file, definition);
        if (file != null) skybox.definition = load(Minecraft.getInstance().getResourceManager(), file);
        SkyboxImpl old = SKYBOXES.put(id, skybox);
        if (old != null) old.disableInstantly();
        return skybox;
    }

    public static @Nullable Skybox get(ResourceLocation id) {
        return SKYBOXES.get(id);
    }

    public static Collection<Skybox> all() {
        return Collections.unmodifiableCollection(SKYBOXES.values());
    }

    public static boolean unregister(ResourceLocation id) {
        SkyboxImpl skybox = SKYBOXES.remove(id);
        if (skybox == null) return false;
        skybox.disableInstantly();
        return true;
    }

    /** Re-reads the definition files of the skyboxes registered from one. */
    public static void reload(ResourceManager manager) {
        for (SkyboxImpl skybox : SKYBOXES.values()) {
            if (skybox.file != null) skybox.definition = load(manager, skybox.file);
        }
    }

    private static @Nullable SkyboxDefinition load(ResourceManager manager, ResourceLocation file) {
        ResourceLocation location = DEFINITIONS.idToFile(file);
        Resource resource = manager.getResource(location).orElse(null);
        if (resource == null) {
            CoolCatCanvas.LOGGER.error("Couldn't find the skybox definition {}", location);
            return null;
        }
        try (Reader reader = resource.openAsReader()) {
            return SkyboxDefinition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader)).getOrThrow(IllegalStateException::new);
        } catch (Exception e) {
            CoolCatCanvas.LOGGER.error("Couldn't load the skybox definition {}: {}", location, e.getMessage());
            return null;
        }
    }

    /** How much of a vanilla sky element is left: each skybox hiding it takes away as much as it is blended in. */
    public static float vanillaAlpha(VanillaSky element) {
        float alpha = 1f;
        for (SkyboxImpl skybox : SKYBOXES.values()) {
            SkyboxDefinition definition = skybox.definition;
            if (definition != null && definition.hide().contains(element)) alpha *= 1f - skybox.blend();
        }
        return alpha;
    }

    /**
     * Draws the layers of every blended-in skybox that belong to {@code stage}, around the camera.
     *
     * @param rotation the camera's rotation, without its position
     */
    public static void render(SkyLayerStage stage, Matrix4f rotation) {
        if (SKYBOXES.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget target = minecraft.getMainRenderTarget();
        for (SkyboxImpl skybox : SKYBOXES.values()) {
            SkyboxDefinition definition = skybox.definition;
            float blend = skybox.blend();
            if (definition == null || blend <= 0f) continue;
            for (SkyboxDefinition.Layer layer : definition.layers()) {
                if (layer.stage() != stage) continue;
                int alpha = Math.round(Math.clamp(layer.alpha() * blend, 0f, 1f) * 255f);
                if (alpha == 0) continue;
                try (ByteBufferBuilder bytes = new ByteBufferBuilder(24 * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize());
                     MeshData mesh = box(new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR), rotation, alpha);
                     RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                             () -> "Skybox " + skybox.id(), target.getColorTextureView(), OptionalInt.empty(),
                             target.getDepthTextureView(), OptionalDouble.empty())) {
                    pass.setPipeline(pipeline(layer.blend()));
                    RenderSystem.bindDefaultUniforms(pass);
                    pass.bindTexture("Sampler0", minecraft.getTextureManager().getTexture(layer.texture()).getTextureView(),
                            RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
                    pass.setVertexBuffer(0, DefaultVertexFormat.POSITION_TEX_COLOR.uploadImmediateVertexBuffer(mesh.vertexBuffer()));
                    pass.draw(0, mesh.vertexCount());
                }
            }
        }
    }

    /** The six inward faces of the box, each showing the whole texture. */
    private static MeshData box(BufferBuilder builder, Matrix4f rotation, int alpha) {
        float s = SIZE;
        float[][] faces = {
                {-s, -s, -s, -s, -s, s, s, -s, s, s, -s, -s},   // down
                {-s, s, s, -s, s, -s, s, s, -s, s, s, s},       // up
                {-s, s, -s, -s, -s, -s, s, -s, -s, s, s, -s},   // north
                {s, s, s, s, -s, s, -s, -s, s, -s, s, s},       // south
                {-s, s, s, -s, -s, s, -s, -s, -s, -s, s, -s},   // west
                {s, s, -s, s, -s, -s, s, -s, s, s, s, s}};      // east
        float[] us = {0f, 0f, 1f, 1f};
        float[] vs = {0f, 1f, 1f, 0f};
        for (float[] face : faces) {
            for (int corner = 0; corner < 4; corner++) {
                builder.addVertex(rotation, face[corner * 3], face[corner * 3 + 1], face[corner * 3 + 2])
                        .setUv(us[corner], vs[corner])
                        .setColor(255, 255, 255, alpha);
            }
        }
        return builder.buildOrThrow();
    }

    private static RenderPipeline pipeline(SkyBlend blend) {
        return PIPELINES.computeIfAbsent(blend, b -> RenderPipeline.builder()
                .withLocation(CoolCatCanvas.rl("pipeline/skybox_" + b.getSerializedName()))
                .withVertexShader(CoolCatCanvas.rl("core/skybox"))
                .withFragmentShader(CoolCatCanvas.rl("core/skybox"))
                .withSampler("Sampler0")
                .withColorTargetState(new ColorTargetState(b.function()))
                .withCull(false)
                .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
                .build());
    }
}
