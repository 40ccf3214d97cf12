package net.lannetra.coolcatcanvas.internal.client.vfx;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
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
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;

import net.lannetra.coolcatcanvas.api.client.vfx.GhostBlocks;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;

/**
 * Draws ghost blocks into an offscreen target with its own depth, then composites that target over
 * the main render target with the ghost shader or a given effect shader.
 */
public final class GhostRenderer {
    // Scale applied to the ghost mesh about the block centre, per show mode: THROUGH_WALLS grows it,
    // OVER_BLOCK keeps it at full size, the rest shrink it slightly. OVER_BLOCK additionally scales the
    // whole scene toward the camera (TOWARD_CAMERA) so the ghost sits in front of the real block.
    private static final float GROW = 1.02F;
    private static final float SHRINK = 0.998F;
    private static final float TOWARD_CAMERA = 0.997F;

    private GhostRenderer() {
    }

    /**
     * Drops the cached ghost models, the model resolver and the cached world-lit blocks.
     */
    public static void clearModels() {
        resolver = null;
        MODELS.clear();
        LIT.clear();
    }

    public static void draw(Collection<GhostBlocks.Placed> blocks, int argb, GhostBlocks.Show show, GhostBlocks.Light light) {
        // The unsigned shift yields alpha as 0..255, so a fully opaque 0xFF000000 colour gives 255
        // rather than a negative value. A zero alpha draws nothing and skips all GPU work.
        if (blocks.isEmpty() || (argb >>> 24) == 0) return;

        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        // Both main views are sampled by the composite, so nothing is drawn until they exist.
        if (main.getDepthTextureView() == null || main.getColorTextureView() == null) return;

        TextureTarget ghost = target(main);
        drawBlocks(mc, ghost, List.of(blocks), null, size(show), toward(show), light);
        composite(main, ghost, argb, show, false);
    }

    /**
     * Draws several block groups that share one show mode and light, each with its own tint. In WORLD
     * light, when every drawn block is a model on the solid layer only, the groups are drawn onto ONE
     * target with their tints baked in and composited ONCE. Otherwise it falls back to one
     * {@link #draw} per group.
     */
    public static void draw(List<? extends Collection<GhostBlocks.Placed>> groups, int[] argbs, GhostBlocks.Show show, GhostBlocks.Light light) {
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        if (main.getDepthTextureView() == null || main.getColorTextureView() == null) return;

        boolean drawn = false;
        for (int i = 0; i < groups.size(); i++) {
            // argbs must hold at least groups.size() entries. A group counts only if it is
            // non-empty and has non-zero alpha.
            drawn |= !groups.get(i).isEmpty() && (argbs[i] >>> 24) != 0;
        }
        if (!drawn) return;

        // Per-block tints are only applied on the world-lit quad replay below. Any non-model shape
        // goes through the submit path untinted, so mixed groups fall back to one draw and
        // composite each.
        if (light == GhostBlocks.Light.WORLD && mc.level != null && allSolid(mc, mc.level, groups, argbs)) {
            TextureTarget ghost = target(main);
            drawBlocks(mc, ghost, groups, argbs, size(show), toward(show), light);
            // Alpha-mode tint = full-white modulate; per-block colours were baked at recording.
            composite(main, ghost, -1, show, true);
            return;
        }
        for (int i = 0; i < groups.size(); i++) {
            draw(groups.get(i), argbs[i], show, light);
        }
    }

    /** Draws an effect ghost: the block geometry, then the given shader composites it. */
    public static void drawEffect(Collection<GhostBlocks.Placed> blocks, GhostBlocks.Show show, GhostBlocks.Light light,
                                  ResourceLocation shader, @Nullable ResourceLocation texture, float[] params) {
        if (blocks.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        if (main.getDepthTextureView() == null || main.getColorTextureView() == null) return;

        TextureTarget ghost = target(main);
        float toward = toward(show);
        drawBlocks(mc, ghost, List.of(blocks), null, size(show), toward, light);
        effectComposite(mc, main, ghost, show, shader, texture, params, toward);
    }

    private static float size(GhostBlocks.Show show) {
        return show == GhostBlocks.Show.THROUGH_WALLS ? GROW : (show == GhostBlocks.Show.OVER_BLOCK ? 1F : SHRINK);
    }

    private static float toward(GhostBlocks.Show show) {
        return show == GhostBlocks.Show.OVER_BLOCK ? TOWARD_CAMERA : 1F;
    }

    /** Whether every visible block is a model shape whose quads all lie on the solid chunk layer. */
    private static boolean allSolid(Minecraft mc, ClientLevel level, List<? extends Collection<GhostBlocks.Placed>> groups, int[] tints) {
        long now = Util.getMillis();
        ModelBlockRenderer renderer = worldBlocks(mc);
        for (int g = 0; g < groups.size(); g++) {
            // Zero-alpha groups are skipped here exactly as drawBlocks skips them, so untinted
            // groups cannot veto the shared path.
            if ((tints[g] >>> 24) == 0) continue;
            for (GhostBlocks.Placed block : groups.get(g)) {
                if (block.state().getRenderShape() != RenderShape.MODEL) return false;
                // This builds and caches the lighting and stamps drawnAt. The drawBlocks call in
                // the same frame then reuses it instead of tesselating twice.
                LitBlock lit = lit(mc, renderer, level, block, now);
                for (int i = 0; i < lit.quads.size(); i++) {
                    if (lit.quads.get(i).materialInfo().layer() != ChunkSectionLayer.SOLID) return false;
                }
            }
        }
        return true;
    }

    private static @Nullable ModelBlockRenderer worldBlocks;
    private static boolean worldBlocksSmooth;

    /**
     * The vertex-lighting renderer, matching the user's ambient occlusion option; rebuilt only when
     * that option changes.
     */
    private static ModelBlockRenderer worldBlocks(Minecraft mc) {
        boolean smooth = mc.options.ambientOcclusion().get();
        if (worldBlocks == null || worldBlocksSmooth != smooth) {
            worldBlocks = new ModelBlockRenderer(smooth, true, mc.getBlockColors());
            worldBlocksSmooth = smooth;
            // Cached quads and lighting came from the old renderer, so they must be rebuilt.
            LIT.clear(); // cached lighting was built with the old setting
        }
        return worldBlocks;
    }

    private static void drawBlocks(Minecraft mc, TextureTarget ghost, List<? extends Collection<GhostBlocks.Placed>> groups,
                                   int @Nullable [] tints, float size, float toward, GhostBlocks.Light light) {
        // Colour is cleared to 0 so untouched pixels stay transparent in the composite. Depth is
        // cleared to 1.0, the far plane, so ghost blocks depth-test only against each other, never
        // the world.
        RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(ghost.getColorTexture(), 0, ghost.getDepthTexture(), 1.0D);

        CameraRenderState camera = mc.gameRenderer.getGameRenderState().levelRenderState.cameraRenderState;
        // Rotate the model view by the camera so the camera-relative block transforms land on screen.
        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.pushMatrix();
        // Popped in the finally block, so an exception cannot leave the shared stack rotated.
        modelViewStack.mul(camera.viewRotationMatrix);

        // Every draw until the finally block lands on the ghost target. Leaving these set would
        // redirect later world rendering into it.
        RenderSystem.outputColorTextureOverride = ghost.getColorTextureView();
        RenderSystem.outputDepthTextureOverride = ghost.getDepthTextureView();
        try {
            if (resolver == null) {
                resolver = new BlockModelResolver(mc.getModelManager());
            }
            BlockModelResolver modelResolver = resolver;
            if (light == GhostBlocks.Light.BRIGHT) {
                RenderSystem.setShaderLights(brightLights());
            } else {
                mc.gameRenderer.getLighting().setupFor(Lighting.Entry.LEVEL);
            }
            FeatureRenderDispatcher dispatcher = mc.gameRenderer.getFeatureRenderDispatcher();
            SubmitNodeStorage collector = dispatcher.getSubmitNodeStorage();
            // Null unless the light mode is WORLD. That sends every block through the model path
            // with FULL_BRIGHT.
            ClientLevel level = light == GhostBlocks.Light.WORLD ? mc.level : null;
            MultiBufferSource.BufferSource shadeBuffers = mc.renderBuffers().bufferSource();
            ModelBlockRenderer worldBlocks = null;
            // One pose for the whole pass, scaled toward the camera; each block pushes its own transform.
            PoseStack pose = new PoseStack();
            // Positions are camera-relative, so a uniform scale pulls everything toward the eye.
            // At 0.997, a block 10 units away ends up 0.03 units closer.
            pose.scale(toward, toward, toward);
            // World-lit blocks reuse their tesselated quads and lighting, cached per position.
            long frameTime = Util.getMillis();
            if (level != null) {
                worldBlocks = worldBlocks(mc);
                sweep(frameTime);
            }
            for (int g = 0; g < groups.size(); g++) {
                // Without tints every group is drawn as opaque white, so this check never skips
                // it.
                final int tint = tints == null ? -1 : tints[g];
                if ((tint >>> 24) == 0) continue;
            for (GhostBlocks.Placed block : groups.get(g)) {
                if (level == null || block.state().getRenderShape() != RenderShape.MODEL) {
                    // Models are cached per block state and shared by all positions until
                    // clearModels.
                    BlockModelRenderState model = MODELS.computeIfAbsent(block.state(), s -> {
                        BlockModelRenderState m = new BlockModelRenderState();
                        modelResolver.update(m, s, CONTEXT);
                        return m;
                    });
                    // States that resolve to no geometry are skipped without touching the pose.
                    if (model.isEmpty()) continue;
                    pose.pushPose();
                    // Camera-relative, scaled about the block centre.
                    pose.translate(block.pos().getX() - camera.pos.x + 0.5, block.pos().getY() - camera.pos.y + 0.5, block.pos().getZ() - camera.pos.z + 0.5);
                    pose.scale(size, size, size);
                    // Scaling happens about the centre. With GROW the cube spans -0.01..1.01
                    // instead of 0..1.
                    pose.translate(-0.5F, -0.5F, -0.5F);
                    int packedLight = level != null ? LevelRenderer.getLightColor(level, block.pos()) : LightTexture.FULL_BRIGHT;
                    model.submit(pose, collector, packedLight, OverlayTexture.NO_OVERLAY, 0);
                    pose.popPose();
                    continue;
                }

                // World-lit: replay the block's cached quads with their per-corner lighting.
                LitBlock lit = lit(mc, worldBlocks, level, block, frameTime);
                pose.pushPose();
                pose.translate(block.pos().getX() - camera.pos.x + 0.5, block.pos().getY() - camera.pos.y + 0.5, block.pos().getZ() - camera.pos.z + 0.5);
                pose.scale(size, size, size);
                // Apply the model offset reported by the tesselator.
                pose.translate(-0.5F + lit.offsetX, -0.5F + lit.offsetY, -0.5F + lit.offsetZ);
                for (int i = 0; i < lit.quads.size(); i++) {
                    BakedQuad quad = lit.quads.get(i);
                    QuadInstance quadInstance = lit.lighting.get(i);
                    // The tinted instance is shared, so it must be consumed by putBakedQuad before
                    // the next call overwrites it.
                    if (tints != null) quadInstance = tinted(quadInstance, tint);
                    shadeBuffers.getBuffer(movingBlock(quad.materialInfo().layer()))
                            .putBakedQuad(pose.last(), quad, quadInstance);
                }
                pose.popPose();
            }
            }
            // Both flushes must happen before the finally block clears the output overrides.
            // Otherwise the queued geometry would draw into the main target.
            dispatcher.renderAllFeatures();
            shadeBuffers.endBatch();
        } finally {
            // Lighting is always restored to the level setup, including after the BRIGHT lights.
            mc.gameRenderer.getLighting().setupFor(Lighting.Entry.LEVEL);
            RenderSystem.outputColorTextureOverride = null;
            RenderSystem.outputDepthTextureOverride = null;
            modelViewStack.popMatrix();
        }
    }

    private static final BlockDisplayContext CONTEXT = BlockDisplayContext.create();
    private static final Map<GhostBlocks.Show, RenderPipeline> COMPOSITES = new EnumMap<>(GhostBlocks.Show.class);
    // Alpha-mode variants, used when per-block tints are baked in (GHOST_ALPHA define).
    private static final Map<GhostBlocks.Show, RenderPipeline> ALPHA_COMPOSITES = new EnumMap<>(GhostBlocks.Show.class);
    // Effect composites keyed by shader + show mode.
    private static final java.util.Map<String, RenderPipeline> EFFECT_COMPOSITES = new java.util.HashMap<>();
    /** GhostEffect UBO: mat4 inverse view projection + vec4 origin (xyz camera, w toward) + 4×vec4 params. */
    private static final int EFFECT_UBO_SIZE = 144;
    private static @Nullable GpuBuffer effectUniforms;
    private static final QuadInstance TINTED = new QuadInstance();

    /** Resolves ghost block models; dropped by {@link #clearModels()}. */
    private static @Nullable BlockModelResolver resolver;

    @Nullable
    private static GpuBuffer brightLights;
    private static final Map<BlockState, BlockModelRenderState> MODELS = new HashMap<>();
    /** Two opposite lights used by the BRIGHT light mode. */
    private static GpuBufferSlice brightLights() {
        if (brightLights == null) {
            // Each light vector has length 10: sqrt(3 × (10/√3)²) = 10.
            float diffuse = 10.0F / (float) Math.sqrt(3.0);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                ByteBuffer data = Std140Builder.onStack(stack, Lighting.UBO_SIZE)
                        .putVec3(diffuse, diffuse, diffuse)
                        .putVec3(-diffuse, -diffuse, -diffuse)
                        .get();
                // Created once and kept for the life of the class. Only this method writes it.
                brightLights = RenderSystem.getDevice().createBuffer(() -> "CoolCatLib ghost lights", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, Lighting.UBO_SIZE);
                RenderSystem.getDevice().createCommandEncoder().writeToBuffer(brightLights.slice(), data);
            }
        }
        return brightLights.slice();
    }

    /** Composite pipeline with the show mode baked in as a shader define (the fragment branches on it), per blend mode. */
    private static RenderPipeline composite(GhostBlocks.Show show, boolean alphaMode) {
        // The location gets an "_alpha" suffix so the two variants of one show mode stay distinct
        // pipelines.
        return (alphaMode ? ALPHA_COMPOSITES : COMPOSITES).computeIfAbsent(show, s ->
                RenderPipeline.builder()
                        .withLocation(CoolCatCanvas.rl("pipeline/ghost_" + s.name().toLowerCase(Locale.ROOT)
                                + (alphaMode ? "_alpha" : "")))
                        .withVertexShader("core/screenquad")
                        .withFragmentShader(CoolCatCanvas.rl("core/ghost"))
                        .withShaderDefine("GHOST_MODE", s.ordinal())
                        .withShaderDefine("GHOST_ALPHA", alphaMode ? 1 : 0)
                        .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                        .withSampler("GhostSampler")
                        .withSampler("GhostDepthSampler")
                        .withSampler("DepthSampler")
                        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                        .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES)
                        .build());
    }

    private static void composite(RenderTarget main, TextureTarget ghost, int tint, GhostBlocks.Show show, boolean alphaMode) {
        // Tint passed as the ColorModulator uniform; alpha controls overall ghost opacity.
        Vector4f colorMod = new Vector4f(((tint >> 16) & 0xFF) / 255F, ((tint >> 8) & 0xFF) / 255F, (tint & 0xFF) / 255F, (tint >>> 24) / 255F);
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(), colorMod, new Vector3f(), new Matrix4f());
        // The ghost target matches main's size (see target), so nearest sampling maps texels one
        // to one.
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "CoolCatLib ghosts", main.getColorTextureView(), OptionalInt.empty())) {
            pass.setPipeline(composite(show, alphaMode));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transform);
            pass.bindTexture("GhostSampler", ghost.getColorTextureView(), nearest);
            pass.bindTexture("GhostDepthSampler", ghost.getDepthTextureView(), nearest);
            pass.bindTexture("DepthSampler", main.getDepthTextureView(), nearest);
            // The format is empty, so the screenquad vertex shader builds the triangle from the
            // vertex index alone.
            pass.draw(0, 3); // fullscreen triangle
        }
    }

    /** Composite pipeline for an effect shader, cached per shader and show mode. */
    private static RenderPipeline effectComposite(GhostBlocks.Show show, ResourceLocation render) {
        // The key is the shader id, "/", then the show name. Each distinct shader compiles its own
        // pipeline once and keeps it.
        return EFFECT_COMPOSITES.computeIfAbsent(render + "/" + show.name(), key -> RenderPipeline.builder()
                .withLocation(CoolCatCanvas.rl("pipeline/ghost_effect_" + show.name().toLowerCase(Locale.ROOT)
                        + "_" + render.getNamespace() + "_" + render.getPath().replace('/', '_')))
                .withVertexShader("core/screenquad")
                .withFragmentShader(render)
                .withShaderDefine("GHOST_MODE", show.ordinal())
                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                .withUniform("GhostEffect", UniformType.UNIFORM_BUFFER)
                .withSampler("GhostSampler")
                .withSampler("GhostDepthSampler")
                .withSampler("DepthSampler")
                .withSampler("EffectSampler")
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES)
                .build());
    }

    private static void effectComposite(Minecraft mc, RenderTarget main, TextureTarget ghost, GhostBlocks.Show show,
                                        ResourceLocation render, @Nullable ResourceLocation texture, float[] params, float toward) {
        CameraRenderState camera = mc.gameRenderer.getGameRenderState().levelRenderState.cameraRenderState;
        // Inverse projection·rotation maps screen pixels to world ray directions; the origin is the
        // camera position, for position reconstruction.
        Matrix4f invViewProj = new Matrix4f(camera.projectionMatrix)
                .mul(camera.viewRotationMatrix).invert();
        if (effectUniforms == null) {
            effectUniforms = RenderSystem.getDevice().createBuffer(() -> "CoolCatLib ghost effect", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, EFFECT_UBO_SIZE);
        }
        // std140 layout of the GhostEffect block: matrix, origin, then 4×vec4 params (missing ones are 0).
        try (MemoryStack stack = MemoryStack.stackPush()) {
            Std140Builder builder = Std140Builder.onStack(stack, EFFECT_UBO_SIZE)
                    .putMat4f(invViewProj)
                    .putVec4((float) camera.pos.x, (float) camera.pos.y, (float) camera.pos.z, toward);
            for (int i = 0; i < 4; i++) {
                // Params fill 16 floats in order. With 5 params, the second vec4 is (p4, 0, 0, 0).
                // Entries past index 15 are ignored.
                builder.putVec4(param(params, i * 4), param(params, i * 4 + 1), param(params, i * 4 + 2), param(params, i * 4 + 3));
            }
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(effectUniforms.slice(), builder.get());
        }
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(), new Vector4f(1, 1, 1, 1), new Vector3f(), new Matrix4f());
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        GpuSampler repeat = RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST);
        // Without an effect texture, the ghost colour texture is bound so the sampler is never empty.
        GpuTextureView effectTexture = texture != null
                ? mc.getTextureManager().getTexture(texture).getTextureView()
                : ghost.getColorTextureView();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "CoolCatLib ghost effect", main.getColorTextureView(), OptionalInt.empty())) {
            pass.setPipeline(effectComposite(show, render));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transform);
            pass.setUniform("GhostEffect", effectUniforms.slice());
            pass.bindTexture("GhostSampler", ghost.getColorTextureView(), nearest);
            pass.bindTexture("GhostDepthSampler", ghost.getDepthTextureView(), nearest);
            pass.bindTexture("DepthSampler", main.getDepthTextureView(), nearest);
            // A real effect texture is tiled with the repeat sampler.
            pass.bindTexture("EffectSampler", effectTexture, texture != null ? repeat : nearest);
            pass.draw(0, 3);
        }
    }

    private static float param(float[] params, int index) {
        // Indices at or past the array length read as 0, so a short or empty array is allowed.
        return index < params.length ? params[index] : 0f;
    }

    @Nullable
    private static TextureTarget target;

    /**
     * Cached world-lit geometry for one block position.
     */
    private static final class LitBlock {
        private BlockState state;
        private long builtAt;
        private long drawnAt;
        private float offsetX;
        private float offsetY;
        private float offsetZ;
        /** Baked quads and their per-corner lighting, in lockstep. */
        private final List<BakedQuad> quads = new ArrayList<>();
        private final List<QuadInstance> lighting = new ArrayList<>();
        /**
         * Starts with no quads, which forces a build on first use.
         */
        private LitBlock(BlockState state) { this.state = state; }
    }

    /**
     * Lighting at a position is rebuilt at most about twice a second, so world light changes show
     * within roughly 0.5 s.
     */
    private static final long LIT_MILLIS = 500L;   // how long built lighting is reused
    /**
     * Entries not drawn for longer than this are removed by sweep.
     */
    private static final long FORGET_MILLIS = 2000L;
    /**
     * Keyed by the packed block position. A different state at the same position triggers a
     * rebuild, not a new entry.
     */
    private static final java.util.Map<Long, LitBlock> LIT = new java.util.HashMap<>();

    private static long lastSwept;

    /**
     * The world-lit geometry for a position: the block is tesselated through the lighting renderer
     * and its quads, copied per-corner lighting and model offset are kept. They are reused while the
     * block state is unchanged and the build is younger than {@link #LIT_MILLIS}.
     */
    private static LitBlock lit(Minecraft mc, ModelBlockRenderer renderer, ClientLevel level,
                                GhostBlocks.Placed block, long now) {
        // drawnAt is refreshed even on a cache hit, which keeps visible blocks out of the sweep.
        LitBlock litBlock = LIT.computeIfAbsent(block.pos().asLong(), key -> new LitBlock(block.state()));
        litBlock.drawnAt = now;
        // An entry with no quads never counts as built, so a state with no geometry is
        // re-tesselated on every call.
        if (litBlock.state == block.state() && !litBlock.quads.isEmpty()
                && now - litBlock.builtAt < LIT_MILLIS) return litBlock;
        litBlock.state = block.state();
        litBlock.builtAt = now;
        litBlock.quads.clear();
        litBlock.lighting.clear();
        renderer.tesselateBlock((x, y, z, quad, quadInstance) -> {
            // The offset is overwritten by every quad, and the last reported value is the one
            // kept.
            litBlock.offsetX = x;
            litBlock.offsetY = y;
            litBlock.offsetZ = z;
            // The values are copied so the cached entry holds its own instance, not the one handed
            // to the callback.
            QuadInstance copy = new QuadInstance();
            for (int corner = 0; corner < 4; corner++) {
                copy.setColor(corner, quadInstance.getColor(corner));
                copy.setLightCoords(corner, quadInstance.getLightCoords(corner));
            }
            copy.setOverlayCoords(quadInstance.overlayCoords());
            litBlock.quads.add(quad);
            litBlock.lighting.add(copy);
        }, 0f, 0f, 0f, level, block.pos(), block.state(),
                mc.getModelManager().getBlockStateModelSet().get(block.state()),
                block.state().getSeed(block.pos()));
        return litBlock;
    }

    /** Per-block tint multiplied onto the cached corner colours, written into the shared instance. */
    private static QuadInstance tinted(QuadInstance quadInstance, int tint) {
        for (int corner = 0; corner < 4; corner++) {
            // ARGB.multiply scales each channel, so a white tint leaves the cached colour
            // unchanged. The tint's alpha scales the corner alpha.
            TINTED.setColor(corner, ARGB.multiply(quadInstance.getColor(corner), tint));
            TINTED.setLightCoords(corner, quadInstance.getLightCoords(corner));
        }
        TINTED.setOverlayCoords(quadInstance.overlayCoords());
        return TINTED;
    }

    /** At most once a second: forget blocks not drawn within {@link #FORGET_MILLIS}. */
    private static void sweep(long now) {
        // Example: sweeps at 1000 and 1900 ms run once. At 2000 ms entries last drawn before 0 are
        // dropped.
        if (now - lastSwept < 1000L) return;
        lastSwept = now;
        // Only runs from drawBlocks in WORLD light, so entries built by allSolid alone are also
        // dropped once stale.
        LIT.values().removeIf(block -> now - block.drawnAt > FORGET_MILLIS);
    }

    // The moving-block render type for a quad's chunk layer.
    private static RenderType movingBlock(ChunkSectionLayer layer) {
        // The switch has no default, so a new layer constant will not compile until it is mapped
        // here.
        return switch (layer) {
            case SOLID -> RenderTypes.solidMovingBlock();
            case CUTOUT -> RenderTypes.cutoutMovingBlock();
            case TRANSLUCENT -> RenderTypes.translucentMovingBlock();
        };
    }

    private static TextureTarget target(RenderTarget main) {
        if (target == null) {
            // Created with a depth buffer, which the composite samples as GhostDepthSampler.
            target = new TextureTarget("CoolCatLib ghosts", main.width, main.height, true);
        } else if (target.width != main.width || target.height != main.height) {
            // Kept the same size as main so screen-space coordinates line up in the composite.
            target.resize(main.width, main.height);
        }
        return target;
    }
}
