package net.lannetra.coolcatcanvas.internal.client.vfx;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import net.lannetra.coolcatcanvas.api.client.vfx.GhostBlocks;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;

/**
 * Renders a set of placed blocks as a ghost over the world. The blocks are drawn into a
 * dedicated target cleared to zero colour and depth, then composited onto the main target
 * in one full-screen pass that also samples the main depth, so the composite shader can
 * decide per pixel, by {@link GhostBlocks.Show} mode, how the ghost compares against the
 * world.
 */
public final class GhostRenderer {
    private GhostRenderer() {}

    /** How much bigger than the block a {@link GhostBlocks.Show#THROUGH_WALLS} ghost draws. */
    private static final float GROW = 1.02f;

    /** How much smaller than the block a {@link GhostBlocks.Show#BEHIND_BLOCK} ghost draws. */
    private static final float SHRINK = 0.998f;

    /** How much closer to the camera an {@link GhostBlocks.Show#OVER_BLOCK} ghost is pulled,
        so it does not tie on depth with a surface in the same plane. */
    private static final float TOWARD_CAMERA = 0.997f;

    /** How long a {@link GhostBlocks.Light#WORLD}-lit block's tesselated quads and lighting
        are reused before being rebuilt. */
    private static final long LIT_MILLIS = 500;

    /** How long the lighting cache keeps a block it has not drawn for. */
    private static final long FORGET_MILLIS = 2_000;

    /** World-lit blocks, by packed position. */
    private static final Map<Long, LitBlock> LIT = new HashMap<>();

    /** When the lighting cache was last swept. */
    private static long lastSwept;

    /** Brightness for a ghost drawn without the world around it. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /** How bright {@link GhostBlocks.Light#BRIGHT} shines — high enough to light every face. */
    private static final float LIGHT_STRENGTH = 10.0f;

    private static final BlockDisplayContext CONTEXT = BlockDisplayContext.create();

    private static final Map<GhostBlocks.Show, RenderPipeline> COMPOSITES = new EnumMap<>(GhostBlocks.Show.class);
    private static final Map<GhostBlocks.Show, RenderPipeline> ALPHA_COMPOSITES = new EnumMap<>(GhostBlocks.Show.class);
    private static final Map<String, RenderPipeline> EFFECT_COMPOSITES = new HashMap<>();
    /** Effect shaders that failed to compile or link, so they are not retried every frame. */
    private static final Set<String> FAILED_EFFECTS = new HashSet<>();

    /** Parameter block size for an effect composite: a std140 mat4 plus five vec4s. */
    private static final int EFFECT_UBO_SIZE = 144;

    private static @Nullable GpuBuffer effectUniforms;

    private static final QuadInstance TINTED = new QuadInstance();
    private static @Nullable ModelBlockRenderer worldBlocks;
    private static boolean worldBlocksSmooth;

    private static @Nullable TextureTarget target;
    private static @Nullable BlockModelResolver resolver;
    private static @Nullable GpuBuffer brightLights;

    private static final Map<BlockState, BlockModelRenderState> MODELS = new HashMap<>();

    /**
     * Quads tesselated against the world for one position, with a copy of each quad's
     * per-corner lighting and the chunk layers they draw on.
     */
    private static final class LitBlock {
        private BlockState state;
        private long builtAt;
        private long drawnAt;
        private float offsetX;
        private float offsetY;
        private float offsetZ;
        private final List<BakedQuad> quads = new ArrayList<>();
        private final List<QuadInstance> lighting = new ArrayList<>();
        private final Set<ChunkSectionLayer> layers = EnumSet.noneOf(ChunkSectionLayer.class);

        private LitBlock(final BlockState state) {
            this.state = state;
        }
    }

    /**
     * Drops the model resolver, the cached block models and the world-lit blocks so they
     * rebuild on the next draw.
     */
    public static void clearModels() {
        resolver = null;
        MODELS.clear();
        LIT.clear();
    }

    /** Draws a single group of positions as one ghost. */
    public static void draw(final Collection<GhostBlocks.Placed> blocks, final int argb,
                            final GhostBlocks.Show show, final GhostBlocks.Light light) {
        if (blocks.isEmpty() || (argb >>> 24) == 0) return;
        final Minecraft minecraft = Minecraft.getInstance();
        final RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
        if (main.getDepthTextureView() == null || main.getColorTextureView() == null) return;
        final TextureTarget ghosts = target(main);

        drawBlocks(minecraft, ghosts, List.of(blocks), null, size(show), toward(show), light);
        composite(main, ghosts, argb, show, false);
    }

    /**
     * Draws several groups, each with its own colour. World-lit groups made only of solid
     * quads draw into one target, tinted per vertex, and composite once; anything else
     * draws group by group.
     */
    public static void draw(final List<? extends Collection<GhostBlocks.Placed>> groups, final int[] argbs,
                            final GhostBlocks.Show show, final GhostBlocks.Light light) {
        final Minecraft minecraft = Minecraft.getInstance();
        final RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
        if (main.getDepthTextureView() == null || main.getColorTextureView() == null) return;

        boolean any = false;
        for (int i = 0; i < groups.size(); i++) any |= !groups.get(i).isEmpty() && (argbs[i] >>> 24) != 0;
        if (!any) return;

        if (light == GhostBlocks.Light.WORLD && minecraft.level != null
                && allSolid(minecraft, minecraft.level, groups, argbs)) {
            final TextureTarget ghosts = target(main);
            drawBlocks(minecraft, ghosts, groups, argbs, size(show), toward(show), light);
            composite(main, ghosts, -1, show, true);
            return;
        }

        for (int i = 0; i < groups.size(); i++) draw(groups.get(i), argbs[i], show, light);
    }

    /**
     * Draws one group's blocks into the ghost target and composites them with the caller's
     * fragment shader, optional texture and parameters.
     */
    public static void drawEffect(final Collection<GhostBlocks.Placed> blocks, final GhostBlocks.Show show,
                                  final GhostBlocks.Light light, final ResourceLocation shader,
                                  final @Nullable ResourceLocation texture, final float[] params) {
        if (blocks.isEmpty()) return;
        final Minecraft minecraft = Minecraft.getInstance();
        final RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
        if (main.getDepthTextureView() == null || main.getColorTextureView() == null) return;
        final TextureTarget ghosts = target(main);
        final float toward = toward(show);
        drawBlocks(minecraft, ghosts, List.of(blocks), null, size(show), toward, light);
        effectComposite(minecraft, main, ghosts, show, shader, texture, params, toward);
    }

    /**
     * How big the ghost draws relative to the block in each mode: grown through walls,
     * unscaled over a block, shrunk otherwise.
     */
    private static float size(final GhostBlocks.Show show) {
        return show == GhostBlocks.Show.THROUGH_WALLS ? GROW
                : show == GhostBlocks.Show.OVER_BLOCK ? 1f : SHRINK;
    }

    /**
     * How close to the player the ghost is drawn, as a scale about the camera. Only
     * {@link GhostBlocks.Show#OVER_BLOCK} pulls it in, so that it wins the depth test
     * against the surface it is standing in.
     */
    private static float toward(final GhostBlocks.Show show) {
        return show == GhostBlocks.Show.OVER_BLOCK ? TOWARD_CAMERA : 1f;
    }

    /**
     * Whether every block in every visible group is a model whose world-lit quads all
     * sit in the solid layer.
     */
    private static boolean allSolid(final Minecraft minecraft, final ClientLevel level,
                                    final List<? extends Collection<GhostBlocks.Placed>> groups, final int[] argbs) {
        final long now = Util.getMillis();
        final ModelBlockRenderer renderer = worldBlocks(minecraft);
        for (int i = 0; i < groups.size(); i++) {
            if ((argbs[i] >>> 24) == 0) continue;
            for (final GhostBlocks.Placed block : groups.get(i)) {
                if (block.state().getRenderShape() != RenderShape.MODEL) return false;
                final LitBlock lit = lit(minecraft, renderer, level, block, now);
                for (int q = 0; q < lit.quads.size(); q++) {
                    if (lit.quads.get(q).materialInfo().layer() != ChunkSectionLayer.SOLID) return false;
                }
            }
        }
        return true;
    }

    /**
     * The tesselator for world-lit blocks, rebuilt (and the lighting cache dropped) when the
     * ambient occlusion option changes.
     */
    private static ModelBlockRenderer worldBlocks(final Minecraft minecraft) {
        final boolean smooth = minecraft.options.ambientOcclusion().get();
        if (worldBlocks == null || worldBlocksSmooth != smooth) {
            worldBlocks = new ModelBlockRenderer(smooth, true, minecraft.getBlockColors());
            worldBlocksSmooth = smooth;
            LIT.clear();
        }
        return worldBlocks;
    }

    /**
     * Draws every group into the ghost target. When colours are given, world-lit quads are
     * vertex-tinted by the colour of their group.
     */
    private static void drawBlocks(final Minecraft minecraft, final TextureTarget ghosts,
                                   final List<? extends Collection<GhostBlocks.Placed>> groups,
                                   final int @Nullable [] argbs,
                                   final float size, final float toward,
                                   final GhostBlocks.Light light) {
        RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(ghosts.getColorTexture(), new Vector4f(0f),
                ghosts.getDepthTexture(), 0.0);

        final CameraRenderState camera = minecraft.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        final Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.mul(camera.viewRotationMatrix);

        try {
            if (resolver == null) resolver = new BlockModelResolver(minecraft.getModelManager());
            final BlockModelResolver models = resolver;

            // Bright light overrides the directional shader lights; otherwise the level's
            // lighting setup is used.
            if (light == GhostBlocks.Light.BRIGHT) RenderSystem.setShaderLights(brightLights());
            else minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.LEVEL);
            final FeatureRenderDispatcher features = minecraft.gameRenderer.featureRenderDispatcher();
            final SubmitNodeStorage storage = new SubmitNodeStorage();
            // Only world lighting reads light from the level.
            final ClientLevel level = light == GhostBlocks.Light.WORLD ? minecraft.level : null;

            final PoseStack pose = new PoseStack();
            pose.scale(toward, toward, toward);

            final long now = Util.getMillis();
            final ModelBlockRenderer renderer = level != null ? worldBlocks(minecraft) : null;
            if (level != null) sweep(now);

            for (int group = 0; group < groups.size(); group++) {
                final int argb = argbs == null ? -1 : argbs[group];
                if ((argb >>> 24) == 0) continue;

                for (final GhostBlocks.Placed block : groups.get(group)) {
                    // Blocks that are not world-lit models go through the resolver,
                    // cached by state.
                    if (level == null || block.state().getRenderShape() != RenderShape.MODEL) {
                        final var model = MODELS.computeIfAbsent(block.state(), state -> {
                            final var rendered = new BlockModelRenderState();
                            models.update(rendered, state, CONTEXT);
                            return rendered;
                        });
                        if (model.isEmpty()) continue;

                        pose.pushPose();
                        pose.translate(block.pos().getX() - camera.pos.x + 0.5,
                                block.pos().getY() - camera.pos.y + 0.5,
                                block.pos().getZ() - camera.pos.z + 0.5);
                        pose.scale(size, size, size);
                        pose.translate(-0.5f, -0.5f, -0.5f);
                        final int lightCoords = level != null
                                ? LightCoordsUtil.getLightCoords(level, block.pos()) : FULL_BRIGHT;
                        model.submit(pose, storage, lightCoords, OverlayTexture.NO_OVERLAY, 0);
                        pose.popPose();
                        continue;
                    }

                    // Each chunk layer the block uses submits its quads as custom geometry.
                    final LitBlock lit = lit(minecraft, renderer, level, block, now);

                    pose.pushPose();
                    pose.translate(block.pos().getX() - camera.pos.x + 0.5,
                            block.pos().getY() - camera.pos.y + 0.5,
                            block.pos().getZ() - camera.pos.z + 0.5);
                    pose.scale(size, size, size);
                    // Undo the centring and apply the offset the tesselator reported.
                    pose.translate(-0.5f + lit.offsetX, -0.5f + lit.offsetY, -0.5f + lit.offsetZ);

                    final boolean tint = argbs != null;
                    for (final ChunkSectionLayer layer : lit.layers) {
                        storage.submitCustomGeometry(pose, movingBlock(layer), (last, buffer) -> {
                            for (int i = 0; i < lit.quads.size(); i++) {
                                final BakedQuad quad = lit.quads.get(i);
                                if (quad.materialInfo().layer() != layer) continue;
                                final QuadInstance lighting = lit.lighting.get(i);
                                buffer.putBakedQuad(last, quad, tint ? tinted(lighting, argb) : lighting);
                            }
                        });
                    }
                    pose.popPose();
                }
            }

            try (FeatureRenderDispatcher.PreparedFrame frame = features.prepareFrame(storage);
                 RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                         () -> "CoolCatLib ghost blocks", ghosts.getColorTextureView(), Optional.empty(),
                         ghosts.getDepthTextureView(), OptionalDouble.empty())) {
                RenderSystem.bindDefaultUniforms(pass);
                FeatureRenderDispatcher.renderAllFeatures(pass, frame);
            }
        } finally {
            minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.LEVEL);
            modelView.popMatrix();
        }
    }

    /**
     * The block's quads lit by the world around it, rebuilt when its state changes or the
     * cached lighting is older than {@link #LIT_MILLIS}.
     */
    private static LitBlock lit(final Minecraft minecraft, final ModelBlockRenderer renderer,
                                final ClientLevel level, final GhostBlocks.Placed block, final long now) {
        final LitBlock lit = LIT.computeIfAbsent(block.pos().asLong(), key -> new LitBlock(block.state()));
        lit.drawnAt = now;
        if (lit.state == block.state() && !lit.quads.isEmpty() && now - lit.builtAt < LIT_MILLIS) return lit;

        lit.state = block.state();
        lit.builtAt = now;
        lit.quads.clear();
        lit.lighting.clear();
        lit.layers.clear();
        renderer.tesselateBlock((x, y, z, quad, instance) -> {
            lit.offsetX = x;
            lit.offsetY = y;
            lit.offsetZ = z;
            // The instance is rewritten for the next quad, so what is kept is a copy.
            final QuadInstance copy = new QuadInstance();
            for (int corner = 0; corner < 4; corner++) {
                copy.setColor(corner, instance.getColor(corner));
                copy.setLightCoords(corner, instance.getLightCoords(corner));
            }
            copy.setOverlayCoords(instance.overlayCoords());
            lit.quads.add(quad);
            lit.lighting.add(copy);
            lit.layers.add(quad.materialInfo().layer());
        }, 0f, 0f, 0f, level, block.pos(), block.state(),
                minecraft.getModelManager().getBlockStateModelSet().get(block.state()), block.state().getSeed(block.pos()));
        return lit;
    }

    /** The lit quad, with the group's colour multiplied over it. */
    private static QuadInstance tinted(final QuadInstance lighting, final int argb) {
        for (int corner = 0; corner < 4; corner++) {
            TINTED.setColor(corner, ARGB.multiply(lighting.getColor(corner), argb));
            TINTED.setLightCoords(corner, lighting.getLightCoords(corner));
        }
        TINTED.setOverlayCoords(lighting.overlayCoords());
        return TINTED;
    }

    /**
     * At most once a second, drops lit blocks that have not been drawn for
     * {@link #FORGET_MILLIS}.
     */
    private static void sweep(final long now) {
        if (now - lastSwept < 1_000) return;
        lastSwept = now;
        LIT.values().removeIf(lit -> now - lit.drawnAt > FORGET_MILLIS);
    }

    /** The render type a chunk layer's moving-block buffer expects. */
    private static RenderType movingBlock(final ChunkSectionLayer layer) {
        return switch (layer) {
            case SOLID -> RenderTypes.solidMovingBlock();
            case CUTOUT -> RenderTypes.cutoutMovingBlock();
            case TRANSLUCENT -> RenderTypes.translucentMovingBlock();
        };
    }

    /**
     * A lighting setup of two opposing directional lights strong enough to light every
     * face. Built once.
     */
    private static GpuBufferSlice brightLights() {
        if (brightLights == null) {
            final float strength = LIGHT_STRENGTH / (float) Math.sqrt(3.0);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                final ByteBuffer data = Std140Builder.onStack(stack, Lighting.UBO_SIZE)
                        .putVec3(strength, strength, strength)
                        .putVec3(-strength, -strength, -strength)
                        .get();
                brightLights = RenderSystem.getDevice().createBuffer(() -> "CoolCatLib ghost lights", 136, Lighting.UBO_SIZE);
                RenderSystem.getDevice().createCommandEncoder().writeToBuffer(brightLights.slice(), data);
            }
        }
        return brightLights.slice();
    }

    private static RenderPipeline composite(final GhostBlocks.Show show, final boolean alpha) {
        return (alpha ? ALPHA_COMPOSITES : COMPOSITES).computeIfAbsent(show, mode -> RenderPipeline.builder()
                .withLocation(CoolCatCanvas.rl("pipeline/ghost_" + mode.name().toLowerCase(Locale.ROOT)
                        + (alpha ? "_alpha" : "")))
                .withVertexShader("core/screenquad")
                .withFragmentShader(CoolCatCanvas.rl("core/ghost"))
                .withShaderDefine("GHOST_MODE", mode.ordinal())
                .withShaderDefine("GHOST_ALPHA", alpha ? 1 : 0)
                .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                                .build())
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform("GhostSampler", UniformType.COMBINED_IMAGE_SAMPLER)
                                .build())
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform("GhostDepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
                                .build())
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
                                .build())
                        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                        .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .build());
    }

    private static void composite(final RenderTarget main, final TextureTarget ghosts, final int argb,
                                  final GhostBlocks.Show show, final boolean alpha) {
        // Unpack AARRGGBB into the colour modulator.
        final var modulator = new Vector4f(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
        final GpuBufferSlice transforms = RenderSystem.getDynamicUniforms()
                .writeTransform(new Matrix4f(), modulator, new Vector3f(), new Matrix4f());

        final var nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "CoolCatLib ghosts", main.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(composite(show, alpha)));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.setUniform("GhostSampler", ghosts.getColorTextureView(), nearest);
            pass.setUniform("GhostDepthSampler", ghosts.getDepthTextureView(), nearest);
            pass.setUniform("DepthSampler", main.getDepthTextureView(), nearest);
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * The same full-screen pass with the caller's fragment shader in it. The shader is
     * handed the ghost image and its depth, the world depth, an effect texture, the
     * camera's inverse view-projection, the camera position and the caller's parameters.
     */
    private static RenderPipeline effectComposite(final GhostBlocks.Show show, final ResourceLocation shader) {
        return EFFECT_COMPOSITES.computeIfAbsent(shader + "/" + show.name(),
                key -> RenderPipeline.builder()
                        .withLocation(CoolCatCanvas.rl("pipeline/ghost_effect_"
                                + show.name().toLowerCase(Locale.ROOT) + "_" + shader.getNamespace() + "_"
                                + shader.getPath().replace('/', '_')))
                        .withVertexShader("core/screenquad")
                        .withFragmentShader(shader)
                        .withShaderDefine("GHOST_MODE", show.ordinal())
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                                .build())
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform("GhostEffect", UniformType.UNIFORM_BUFFER)
                                .build())
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform("GhostSampler", UniformType.COMBINED_IMAGE_SAMPLER)
                                .build())
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform("GhostDepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
                                .build())
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
                                .build())
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform("EffectSampler", UniformType.COMBINED_IMAGE_SAMPLER)
                                .build())
                        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                        .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                        .build());
    }

    private static void effectComposite(final Minecraft minecraft, final RenderTarget main, final TextureTarget ghosts,
                                        final GhostBlocks.Show show, final ResourceLocation shader,
                                        final @Nullable ResourceLocation texture, final float[] params, final float toward) {
        final String key = shader + "/" + show.name();
        if (FAILED_EFFECTS.contains(key)) return;
        final CompiledRenderPipeline pipeline = RenderSystem.getCompiledPipelineNullable(effectComposite(show, shader));
        if (pipeline == null) {
            FAILED_EFFECTS.add(key);
            CoolCatCanvas.LOGGER.error("The ghost effect shader {} failed to compile or link (see the log above)", shader);
            return;
        }

        final CameraRenderState camera = minecraft.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        // Unprojection has to undo the depth range as well as the perspective.
        final Matrix4f inverse = new Matrix4f(camera.projectionMatrix).mul(camera.viewRotationMatrix).invert();
        if (!RenderSystem.getDevice().getDeviceInfo().isZZeroToOne()) {
            inverse.mul(new Matrix4f().m22(2.0f).m32(-1.0f));
        }

        if (effectUniforms == null) {
            effectUniforms = RenderSystem.getDevice().createBuffer(() -> "CoolCatLib ghost effect", 136, EFFECT_UBO_SIZE);
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final Std140Builder data = Std140Builder.onStack(stack, EFFECT_UBO_SIZE)
                    .putMat4f(inverse)
                    .putVec4((float) camera.pos.x, (float) camera.pos.y, (float) camera.pos.z, toward);
            for (int i = 0; i < 4; i++) {
                data.putVec4(param(params, i * 4), param(params, i * 4 + 1),
                        param(params, i * 4 + 2), param(params, i * 4 + 3));
            }
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(effectUniforms.slice(), data.get());
        }

        final GpuBufferSlice transforms = RenderSystem.getDynamicUniforms()
                .writeTransform(new Matrix4f(), new Vector4f(1f, 1f, 1f, 1f), new Vector3f(), new Matrix4f());
        final var nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        final var repeat = RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST);
        final GpuTextureView effectTexture = texture != null
                ? minecraft.getTextureManager().getTexture(texture).getTextureView()
                : ghosts.getColorTextureView();

        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "CoolCatLib ghost effect", main.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.setUniform("GhostEffect", effectUniforms.slice());
            pass.setUniform("GhostSampler", ghosts.getColorTextureView(), nearest);
            pass.setUniform("GhostDepthSampler", ghosts.getDepthTextureView(), nearest);
            pass.setUniform("DepthSampler", main.getDepthTextureView(), nearest);
            pass.setUniform("EffectSampler", effectTexture, texture != null ? repeat : nearest);
            pass.draw(3, 1, 0, 0);
        }
    }

    /** A parameter by slot, defaulting to zero rather than reading past a short array. */
    private static float param(final float[] params, final int index) {
        return index < params.length ? params[index] : 0f;
    }

    /** Created on first use and resized to follow the main target. */
    private static TextureTarget target(final RenderTarget main) {
        if (target == null) {
            target = new TextureTarget("CoolCatLib ghosts", main.width, main.height, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
        } else if (target.width != main.width || target.height != main.height) {
            target.resize(main.width, main.height);
        }
        return target;
    }
}
