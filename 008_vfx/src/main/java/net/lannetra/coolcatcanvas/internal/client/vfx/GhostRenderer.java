package net.lannetra.coolcatcanvas.internal.client.vfx;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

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
 * Draws ghost blocks: rendered offscreen and composited back over the world per
 * {@link GhostBlocks.Show}.
 */
public final class GhostRenderer {
    /** Block scale when shown through walls. */
    private static final float GROW = 1.02f;
    /** Block scale when drawn in place but not over the block. */
    private static final float SHRINK = 0.998f;
    /** Pulls the whole pose toward the camera when drawn over a block, to win the depth test. */
    private static final float TOWARD_CAMERA = 0.997f;

    /** How long a lit block's quads are reused before they are rebuilt. */
    private static final long LIT_MILLIS = 500L;
    /** Blocks not drawn for this long are dropped from {@link #LIT}. */
    private static final long FORGET_MILLIS = 2000L;
    /** The lit blocks kept around, keyed by their position. */
    private static final Map<Long, LitBlock> LIT = new HashMap<>();
    /** When the lit-block cache was last swept of forgotten blocks. */
    private static long lastSwept;

    /**
     * A grid block as it stands in the world — its model baked into quads with the
     * color and lightmap it had there. The lighting is kept as {@link QuadInstance}s
     * so it can be tinted by the ghost's color.
     */
    private static final class LitBlock {
        private BlockState state;
        private long builtAt;
        private long drawnAt;
        /** The model's position offset. */
        private float offsetX, offsetY, offsetZ;
        private final List<BakedQuad> quads = new ArrayList<>();
        private final List<QuadInstance> lighting = new ArrayList<>();

        private LitBlock(BlockState state) {
            this.state = state;
        }
    }

    /** Full sky and block light. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /** Strength of the two lights used for bright ghosts. */
    private static final float LIGHT_STRENGTH = 10f;

    private static final BlockDisplayContext CONTEXT = BlockDisplayContext.create();
    private static final Map<GhostBlocks.Show, RenderPipeline> COMPOSITES = new EnumMap<>(GhostBlocks.Show.class);
    private static final Map<GhostBlocks.Show, RenderPipeline> ALPHA_COMPOSITES = new EnumMap<>(GhostBlocks.Show.class);
    private static final Map<String, RenderPipeline> EFFECT_COMPOSITES = new HashMap<>();

    /** Size of the effect shader's {@code GhostEffect} uniform block. */
    private static final int EFFECT_UBO_SIZE = 144;
    private static @Nullable GpuBuffer effectUniforms;

    /** Reused to carry a cached quad's lighting multiplied by the ghost's color. */
    private static final QuadInstance TINTED = new QuadInstance();

    private static @Nullable ModelBlockRenderer worldBlocks;
    private static boolean worldBlocksSmooth;
    private static @Nullable TextureTarget target;
    private static @Nullable BlockModelResolver resolver;
    private static @Nullable GpuBuffer brightLights;

    /** Baked block models, reused across frames rather than rebuilt for every block, every frame. */
    private static final Map<BlockState, BlockModelRenderState> MODELS = new HashMap<>();

    private GhostRenderer() {
    }

    /** Drops the cached models and lit blocks, so they are rebuilt on the next draw. */
    public static void clearModels() {
        resolver = null;
        MODELS.clear();
        LIT.clear();
    }

    /**
     * Draws a set of ghost blocks.
     *
     * @param blocks the blocks to show
     * @param color  one ARGB color shared by every block
     * @param show   through which parts of the world they show up
     * @param light  how they are lit
     */
    public static void draw(
            Collection<GhostBlocks.Placed> blocks,
            int color,
            GhostBlocks.Show show,
            GhostBlocks.Light light
    ) {
        if (blocks.isEmpty() || color >>> 24 == 0) return;
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
        if (main.getDepthTextureView() == null || main.getColorTextureView() == null) return;

        TextureTarget ghosts = target(main);

        drawBlocks(minecraft, ghosts, List.of(blocks), null, size(show), toward(show), light);
        composite(main, ghosts, color, show, false);
    }

    /**
     * Draws several ghost sets, each in its own color.
     *
     * <p>Composited once if the light is {@link GhostBlocks.Light#WORLD} and every block is
     * drawn solid; every other combination falls back to one {@link #draw} per set.</p>
     */
    public static void draw(
            List<? extends Collection<GhostBlocks.Placed>> groups,
            int[] colors,
            GhostBlocks.Show show,
            GhostBlocks.Light light
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
        if (main.getDepthTextureView() == null || main.getColorTextureView() == null) return;

        boolean any = false;
        for (int i = 0; i < groups.size(); i++) {
            any |= !groups.get(i).isEmpty() && colors[i] >>> 24 != 0;
        }
        if (!any) return;

        // The single-pass path tints each block's own light, so it needs world light
        // and every block drawn solid.
        if (light != GhostBlocks.Light.WORLD || minecraft.level == null
                || !allSolid(minecraft, minecraft.level, groups, colors)) {
            for (int i = 0; i < groups.size(); i++) {
                draw(groups.get(i), colors[i], show, light);
            }
            return;
        }

        TextureTarget ghosts = target(main);

        drawBlocks(minecraft, ghosts, groups, colors, size(show), toward(show), light);
        composite(main, ghosts, -1, show, true);
    }

    /**
     * Draws ghost blocks and colors them through an effect shader, instead of
     * flat-tinting the offscreen render.
     *
     * <p>The blocks are rendered offscreen exactly as {@link #draw} renders them; the
     * composite then runs {@code shader} over it.</p>
     */
    public static void drawEffect(
            Collection<GhostBlocks.Placed> blocks,
            GhostBlocks.Show show,
            GhostBlocks.Light light,
            ResourceLocation shader,
            @Nullable ResourceLocation texture,
            float[] params
    ) {
        if (blocks.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
        if (main.getDepthTextureView() == null || main.getColorTextureView() == null) return;

        TextureTarget ghosts = target(main);
        float toward = toward(show);

        drawBlocks(minecraft, ghosts, List.of(blocks), null, size(show), toward, light);
        effectComposite(minecraft, main, ghosts, show, shader, texture, params, toward);
    }

    /** How much the block renders over its own footprint. */
    private static float size(GhostBlocks.Show show) {
        return show == GhostBlocks.Show.THROUGH_WALLS ? GROW : show == GhostBlocks.Show.OVER_BLOCK ? 1f : SHRINK;
    }

    /** Pulled toward the camera when drawn over a block, so it wins the depth test. */
    private static float toward(GhostBlocks.Show show) {
        return show == GhostBlocks.Show.OVER_BLOCK ? TOWARD_CAMERA : 1f;
    }

    /**
     * Whether every visible block is a model block whose quads all sit in the solid
     * layer, so a single composite can draw every set.
     */
    private static boolean allSolid(
            Minecraft minecraft,
            ClientLevel level,
            List<? extends Collection<GhostBlocks.Placed>> groups,
            int[] colors
    ) {
        long now = Util.getMillis();
        ModelBlockRenderer renderer = worldBlocks(minecraft);
        for (int i = 0; i < groups.size(); i++) {
            if (colors[i] >>> 24 == 0) continue;
            for (GhostBlocks.Placed block : groups.get(i)) {
                if (block.state().getRenderShape() != RenderShape.MODEL) return false;
                LitBlock lit = lit(minecraft, renderer, level, block, now);
                // A block with cutout or translucent parts is composited set by set instead.
                for (int q = 0; q < lit.quads.size(); q++) {
                    if (lit.quads.get(q).materialInfo().layer() != ChunkSectionLayer.SOLID) return false;
                }
            }
        }
        return true;
    }

    /** The renderer for world-lit blocks, rebuilt (dropping the lit cache) when ambient occlusion is toggled. */
    private static ModelBlockRenderer worldBlocks(Minecraft minecraft) {
        boolean smooth = minecraft.options.ambientOcclusion().get();
        if (worldBlocks == null || worldBlocksSmooth != smooth) {
            worldBlocks = new ModelBlockRenderer(smooth, true, minecraft.getBlockColors());
            worldBlocksSmooth = smooth;
            LIT.clear();
        }
        return worldBlocks;
    }

    /** Renders every set into the offscreen target. */
    private static void drawBlocks(
            Minecraft minecraft,
            TextureTarget ghosts,
            List<? extends Collection<GhostBlocks.Placed>> groups,
            int @Nullable [] colors,
            float size,
            float toward,
            GhostBlocks.Light light
    ) {
        RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
                ghosts.getColorTexture(), new Vector4f(0.0f),
                ghosts.getDepthTexture(), 0.0
        );

        CameraRenderState camera = minecraft.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;

        // Apply the camera's view rotation.
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.mul(camera.viewRotationMatrix);

        // Redirect output into the offscreen target.
        RenderSystem.outputColorTextureOverride = ghosts.getColorTextureView();
        RenderSystem.outputDepthTextureOverride = ghosts.getDepthTextureView();
        try {
            if (resolver == null) resolver = new BlockModelResolver(minecraft.getModelManager());
            BlockModelResolver models = resolver;

            // Bright ghosts use their own fixed lights; the rest use the level's.
            if (light == GhostBlocks.Light.BRIGHT) {
                RenderSystem.setShaderLights(brightLights());
            } else {
                minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.LEVEL);
            }

            FeatureRenderDispatcher features = minecraft.gameRenderer.featureRenderDispatcher();
            SubmitNodeStorage storage = new SubmitNodeStorage();

            // Real world light only for world-lit ghosts; otherwise null and full-bright.
            ClientLevel level = light == GhostBlocks.Light.WORLD ? minecraft.level : null;

            // Every block is scaled about its own center; the whole pose is pulled toward
            // the camera by {@code toward}.
            PoseStack pose = new PoseStack();
            pose.scale(toward, toward, toward);
            long now = Util.getMillis();
            ModelBlockRenderer renderer = null;
            if (level != null) {
                renderer = worldBlocks(minecraft);
                sweep(now);
            }
            for (int c = 0; c < groups.size(); c++) {
                int color = colors == null ? -1 : colors[c];
                if (color >>> 24 == 0) continue;
                for (GhostBlocks.Placed block : groups.get(c)) {
                    // With world light, model blocks are tesselated with their real lighting
                    // and cached across frames.
                    if (level != null && block.state().getRenderShape() == RenderShape.MODEL) {
                        LitBlock lit = lit(minecraft, renderer, level, block, now);

                        pose.pushPose();
                        pose.translate(
                                block.pos().getX() - camera.pos.x + 0.5,
                                block.pos().getY() - camera.pos.y + 0.5,
                                block.pos().getZ() - camera.pos.z + 0.5
                        );
                        pose.scale(size, size, size);
                        pose.translate(-0.5f + lit.offsetX, -0.5f + lit.offsetY, -0.5f + lit.offsetZ);

                        submitLit(storage, pose, lit, colors != null, color);

                        pose.popPose();
                        continue;
                    }

                    BlockModelRenderState model = MODELS.computeIfAbsent(block.state(), state -> {
                        BlockModelRenderState made = new BlockModelRenderState();
                        models.update(made, state, CONTEXT);
                        return made;
                    });
                    if (model.isEmpty()) continue;

                    pose.pushPose();
                    pose.translate(
                            block.pos().getX() - camera.pos.x + 0.5,
                            block.pos().getY() - camera.pos.y + 0.5,
                            block.pos().getZ() - camera.pos.z + 0.5
                    );
                    pose.scale(size, size, size);
                    pose.translate(-0.5f, -0.5f, -0.5f);

                    int lightCoords = level != null ? LightCoordsUtil.getLightCoords(level, block.pos()) : FULL_BRIGHT;
                    model.submit(pose, storage, lightCoords, OverlayTexture.NO_OVERLAY, 0);
                    pose.popPose();
                }
            }

            features.renderAllFeatures(storage);
        } finally {
            // Leave overrides and the shared light uniform in the state the level pass expects.
            minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.LEVEL);
            RenderSystem.outputColorTextureOverride = null;
            RenderSystem.outputDepthTextureOverride = null;
            modelView.popMatrix();
        }
    }

    /**
     * Returns the cached lit block at this position, rebuilding its quads when the state
     * changed or they are older than {@link #LIT_MILLIS}.
     */
    private static LitBlock lit(Minecraft minecraft, ModelBlockRenderer renderer, ClientLevel level, GhostBlocks.Placed block, long now) {
        LitBlock lit = LIT.computeIfAbsent(block.pos().asLong(), pos -> new LitBlock(block.state()));
        lit.drawnAt = now;

        // Reuse the cached quads while the block is the same and they are still fresh.
        if (lit.state == block.state() && !lit.quads.isEmpty() && now - lit.builtAt < LIT_MILLIS) {
            return lit;
        }
        lit.state = block.state();
        lit.builtAt = now;
        lit.quads.clear();
        lit.lighting.clear();

        // The quads outlive this frame, so each keeps a copy of its lighting. The model is
        // tesselated at the origin; the pose moves it into its cell at draw time.
        renderer.tesselateBlock(
                (x, y, z, quad, instance) -> {
                    lit.offsetX = x;
                    lit.offsetY = y;
                    lit.offsetZ = z;

                    QuadInstance copy = new QuadInstance();
                    for (int corner = 0; corner < 4; corner++) {
                        copy.setColor(corner, instance.getColor(corner));
                        copy.setLightCoords(corner, instance.getLightCoords(corner));
                    }
                    copy.setOverlayCoords(instance.overlayCoords());

                    lit.quads.add(quad);
                    lit.lighting.add(copy);
                },
                0, 0, 0,
                level,
                block.pos(),
                block.state(),
                minecraft.getModelManager().getBlockStateModelSet().get(block.state()),
                block.state().getSeed(block.pos())
        );
        return lit;
    }

    /**
     * Submits a lit block's quads layer by layer, multiplying their lighting by the
     * ghost's color when {@code tint} is set.
     */
    private static void submitLit(SubmitNodeStorage storage, PoseStack pose, LitBlock lit, boolean tint, int color) {
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
            List<BakedQuad> quads = new ArrayList<>();
            List<QuadInstance> lighting = new ArrayList<>();
            for (int i = 0; i < lit.quads.size(); i++) {
                if (lit.quads.get(i).materialInfo().layer() == layer) {
                    quads.add(lit.quads.get(i));
                    lighting.add(lit.lighting.get(i));
                }
            }
            if (quads.isEmpty()) continue;

            storage.submitCustomGeometry(pose, movingBlock(layer), (last, buffer) -> {
                for (int i = 0; i < quads.size(); i++) {
                    buffer.putBakedQuad(last, quads.get(i), tint ? tinted(lighting.get(i), color) : lighting.get(i));
                }
            });
        }
    }

    private static QuadInstance tinted(QuadInstance lighting, int color) {
        for (int corner = 0; corner < 4; corner++) {
            TINTED.setColor(corner, ARGB.multiply(lighting.getColor(corner), color));
            TINTED.setLightCoords(corner, lighting.getLightCoords(corner));
        }
        TINTED.setOverlayCoords(lighting.overlayCoords());
        return TINTED;
    }

    /** Drops cached blocks not drawn for a while — swept once a second, not every frame. */
    private static void sweep(long now) {
        if (now - lastSwept < 1000L) return;
        lastSwept = now;
        LIT.values().removeIf(lit -> now - lit.drawnAt > FORGET_MILLIS);
    }

    /** The moving-block render type for a chunk section layer. */
    private static RenderType movingBlock(ChunkSectionLayer layer) {
        return switch (layer) {
            case SOLID -> RenderTypes.solidMovingBlock();
            case CUTOUT -> RenderTypes.cutoutMovingBlock();
            case TRANSLUCENT -> RenderTypes.translucentMovingBlock();
        };
    }

    /** Two fixed, opposing lights for bright ghosts, built once. */
    private static GpuBufferSlice brightLights() {
        if (brightLights == null) {
            float strength = LIGHT_STRENGTH / (float) Math.sqrt(3.0);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                ByteBuffer data = Std140Builder.onStack(stack, Lighting.UBO_SIZE)
                        .putVec3(strength, strength, strength)
                        .putVec3(-strength, -strength, -strength)
                        .get();
                brightLights = RenderSystem.getDevice().createBuffer(
                        () -> "CoolCatLib ghost lights", 136, Lighting.UBO_SIZE
                );
                RenderSystem.getDevice().createCommandEncoder().writeToBuffer(brightLights.slice(), data);
            }
        }
        return brightLights.slice();
    }

    /**
     * One composite pipeline over {@code core/ghost} per {@link GhostBlocks.Show} mode,
     * created once; {@code alpha} selects the {@code GHOST_ALPHA} variant.
     */
    private static RenderPipeline composite(GhostBlocks.Show show, boolean alpha) {
        return (alpha ? ALPHA_COMPOSITES : COMPOSITES).computeIfAbsent(show, mode ->
                RenderPipeline.builder()
                        .withLocation(CoolCatCanvas.rl("pipeline/ghost_" + mode.name().toLowerCase(java.util.Locale.ROOT) + (alpha ? "_alpha" : "")))
                        .withVertexShader("core/screenquad")
                        .withFragmentShader(CoolCatCanvas.rl("core/ghost"))
                        .withShaderDefine("GHOST_MODE", mode.ordinal())
                        .withShaderDefine("GHOST_ALPHA", alpha ? 1 : 0)
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                                .build())
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withSampler("GhostSampler")
                                .build())
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withSampler("GhostDepthSampler")
                                .build())
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withSampler("DepthSampler")
                                .build())
                        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                        .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                        .build()
        );
    }

    /** Lays the offscreen grid over the world with {@code core/ghost}; {@code argb} tints every covered pixel. */
    private static void composite(RenderTarget main, TextureTarget ghosts, int argb, GhostBlocks.Show show, boolean alpha) {
        // The tint is passed as the transform's color modulator.
        Vector4f modulator = new Vector4f(
                (argb >> 16 & 0xFF) / 255f,
                (argb >> 8 & 0xFF) / 255f,
                (argb & 0xFF) / 255f,
                (argb >>> 24) / 255f
        );
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(
                new Matrix4f(), modulator, new Vector3f(), new Matrix4f()
        );

        // Nearest everywhere, so edges stay crisp.
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "CoolCatLib ghosts", main.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(composite(show, alpha));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.bindTexture("GhostSampler", ghosts.getColorTextureView(), nearest);
            pass.bindTexture("GhostDepthSampler", ghosts.getDepthTextureView(), nearest);
            pass.bindTexture("DepthSampler", main.getDepthTextureView(), nearest);
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * The effect composite pipeline, one per shader and {@link GhostBlocks.Show} mode,
     * running the given effect shader as its fragment stage.
     */
    private static RenderPipeline effectComposite(GhostBlocks.Show show, ResourceLocation shader) {
        return EFFECT_COMPOSITES.computeIfAbsent(shader + "/" + show.name(), key ->
                RenderPipeline.builder()
                        .withLocation(CoolCatCanvas.rl("pipeline/ghost_effect_" + show.name().toLowerCase(java.util.Locale.ROOT)
                                + "_" + shader.getNamespace() + "_" + shader.getPath().replace('/', '_')))
                        .withVertexShader("core/screenquad")
                        .withFragmentShader(shader)
                        .withShaderDefine("GHOST_MODE", show.ordinal())
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                                .build())
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform("GhostEffect", UniformType.UNIFORM_BUFFER)
                                .build())
                        .withBindGroupLayout(BindGroupLayout.builder().withSampler("GhostSampler").build())
                        .withBindGroupLayout(BindGroupLayout.builder().withSampler("GhostDepthSampler").build())
                        .withBindGroupLayout(BindGroupLayout.builder().withSampler("DepthSampler").build())
                        .withBindGroupLayout(BindGroupLayout.builder().withSampler("EffectSampler").build())
                        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                        .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                        .build()
        );
    }

    /** Composites the offscreen grid through an effect shader. */
    private static void effectComposite(
            Minecraft minecraft,
            RenderTarget main,
            TextureTarget ghosts,
            GhostBlocks.Show show,
            ResourceLocation shader,
            @Nullable ResourceLocation texture,
            float[] params,
            float toward
    ) {
        CameraRenderState camera = minecraft.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;

        // Inverse of the camera projection and view rotation, so the shader can turn depth
        // back into a camera-relative position. depthToClip maps sampled depth into clip z
        // on backends whose depth range is not zero-to-one.
        Matrix4f depthToClip = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne()
                ? new Matrix4f()
                : new Matrix4f().translate(0f, 0f, -1f).scale(1f, 1f, 2f);
        Matrix4f inverse = new Matrix4f(camera.projectionMatrix).mul(camera.viewRotationMatrix).invert().mul(depthToClip);

        if (effectUniforms == null) {
            effectUniforms = RenderSystem.getDevice().createBuffer(
                    () -> "CoolCatLib ghost effect",
                    136,
                    EFFECT_UBO_SIZE
            );
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            Std140Builder data = Std140Builder.onStack(stack, EFFECT_UBO_SIZE)
                    .putMat4f(inverse)
                    .putVec4((float) camera.pos.x, (float) camera.pos.y, (float) camera.pos.z, toward);
            for (int i = 0; i < 4; i++) {
                data.putVec4(param(params, i * 4), param(params, i * 4 + 1), param(params, i * 4 + 2), param(params, i * 4 + 3));
            }
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(effectUniforms.slice(), data.get());
        }
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(
                new Matrix4f(), new Vector4f(1f, 1f, 1f, 1f), new Vector3f(), new Matrix4f()
        );

        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        GpuSampler repeat = RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST);
        // Without a texture, the offscreen color stands in so the sampler is always bound.
        GpuTextureView effectTexture = texture != null
                ? minecraft.getTextureManager().getTexture(texture).getTextureView()
                : ghosts.getColorTextureView();

        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "CoolCatLib ghost effect", main.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(effectComposite(show, shader));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.setUniform("GhostEffect", effectUniforms.slice());
            pass.bindTexture("GhostSampler", ghosts.getColorTextureView(), nearest);
            pass.bindTexture("GhostDepthSampler", ghosts.getDepthTextureView(), nearest);
            pass.bindTexture("DepthSampler", main.getDepthTextureView(), nearest);
            // A given effect texture is sampled with repeat wrapping.
            pass.bindTexture("EffectSampler", effectTexture, texture != null ? repeat : nearest);
            pass.draw(3, 1, 0, 0);
        }
    }

    private static float param(float[] params, int index) {
        return index < params.length ? params[index] : 0f;
    }

    /** The offscreen grid target, kept at the main framebuffer's size so scales match. */
    private static TextureTarget target(RenderTarget main) {
        if (target == null) {
            target = new TextureTarget("CoolCatLib ghosts", main.width, main.height, true, GpuFormat.RGBA8_UNORM);
        } else if (target.width != main.width || target.height != main.height) {
            target.resize(main.width, main.height);
        }
        return target;
    }
}
