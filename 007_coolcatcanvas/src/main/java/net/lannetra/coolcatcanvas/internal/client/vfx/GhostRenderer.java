package net.lannetra.coolcatcanvas.internal.client.vfx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannetra.coolcatcanvas.api.client.vfx.GhostBlocks;
import net.lannetra.coolcatcanvas.api.client.vfx.GhostBlocks.Light;
import net.lannetra.coolcatcanvas.api.client.vfx.GhostBlocks.Show;
import net.lannetra.coolcatcanvas.internal.client.effect.ShaderProgram;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL13;

/**
 * Renders ghost blocks.
 * <p>
 * Ghost blocks are drawn into an offscreen target, which is then composited onto the
 * main render target by a shader that compares the ghost depth with the world depth.
 * With world lighting, model blocks replay a cached mesh lit by the level, rebuilt
 * periodically.
 */
public final class GhostRenderer {
    /** The factor a ghost renders larger than its real block when shown through walls. */
    private static final float GROW = 1.02F;
    /** The factor a ghost renders smaller than its real block in the default show mode. */
    private static final float SHRINK = 0.998F;
    /** How far a ghost is pulled toward the camera when shown over a block. */
    private static final float TOWARD_CAMERA = 0.997F;

    /** How long a meshed ghost block keeps its mesh and lighting before a rebuild. */
    private static final long LIT_MILLIS = 500L;
    /** How long a cached ghost block survives undrawn before the cache forgets it. */
    private static final long FORGET_MILLIS = 2_000L;
    /**
     * Light for blocks drawn without a level, and the default for recorded vertices.
     */
    private static final int FULL_BRIGHT = LightTexture.FULL_BRIGHT;

    /** Brightness of the fixed shader lights used for bright ghosts. */
    private static final float LIGHT_STRENGTH = 10.0F;
    /** Diagonal component of the replayed normal: each axis at 1 / sqrt(3). */
    private static final float DIAGONAL = (float) (1.0 / Math.sqrt(3.0));

    private static final ResourceLocation VERTEX_SHADER = CoolCatCanvas.rl("post/screenquad");
    private static final ResourceLocation FRAGMENT_SHADER = CoolCatCanvas.rl("core/ghost");

    private static final Map<Integer, ShaderProgram> PROGRAMS = new HashMap<>();
    /** Effect programs keyed by their fragment shader id plus the show mode. */
    private static final Map<String, ShaderProgram> EFFECTS = new HashMap<>();
    /** Shaders that failed to compile, so a broken effect is not recompiled every frame. */
    private static final Set<String> FAILED = new HashSet<>();
    /**
     * One cached mesh per packed block position.
     */
    private static final Map<Long, LitBlock> LIT = new HashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Reused on every frame; every entry point asserts the render thread.
     */
    private static final Matrix4f ORTHO = new Matrix4f();
    private static final Matrix4f INVERSE = new Matrix4f();

    private static long lastSwept;
    @Nullable private static TextureTarget target;
    @Nullable private static TextureTarget worldDepth;

    private GhostRenderer() {}

    /** Forgets the cached ghost meshes and lighting. */
    public static void clearModels() {
        // Each mesh is rebuilt on its next draw.
        LIT.clear();
    }

    /**
     * Releases every ghost shader and clears the failure and mesh caches.
     */
    public static void close() {
        PROGRAMS.values().forEach(ShaderProgram::close);
        PROGRAMS.clear();
        EFFECTS.values().forEach(ShaderProgram::close);
        EFFECTS.clear();
        // Clearing failures lets the next use try compiling again.
        FAILED.clear();
        LIT.clear();
    }

    /**
     * Composites {@code blocks} onto the main render target, tinted by {@code argb}.
     * Nothing is drawn when there are no blocks or the tint is fully transparent.
     */
    public static void draw(Collection<GhostBlocks.Placed> blocks, int argb, Show show, Light light) {
        // The unsigned shift gives alpha as 0 to 255. For example, 0x80FFFFFF >>> 24 is 128, where
        // >> would give -128.
        if (blocks.isEmpty() || argb >>> 24 == 0) return;
        RenderSystem.assertOnRenderThread();
        ShaderProgram program = program(show, false);
        if (program == null) return;

        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.getMainRenderTarget();
        TextureTarget ghosts = target(main);

        //Pass 1 - every ghost block into one buffer.
        drawBlocks(minecraft, ghosts, List.of(blocks), null, size(show), toward(show), light);

        //Pass 2 - one composite shade over the whole buffer.
        composite(main, ghosts, program, argb);
    }

    /**
     * Composites several groups of ghost blocks, each with its own ARGB tint. When every
     * visible block is a solid model lit by the world, all groups share one pass;
     * otherwise each group is drawn on its own.
     */
    public static void draw(List<? extends Collection<GhostBlocks.Placed>> groups, int[] argbs, Show show, Light light) {
        RenderSystem.assertOnRenderThread();
        Minecraft minecraft = Minecraft.getInstance();

        boolean any = false;
        for (int i = 0; i < groups.size(); i++) {
            // argbs needs an entry for every group, and a zero-alpha group counts as empty.
            any |= !groups.get(i).isEmpty() && argbs[i] >>> 24 != 0;
        }
        if (!any) return;

        // The shared pass needs every visible block to be a solid model. allSolid already builds
        // or refreshes those meshes, so drawBlocks finds them cached.
        if (light == Light.WORLD && minecraft.level != null && allSolid(minecraft, minecraft.level, groups, argbs)) {
            // The alpha variant is used because the group tints are baked into the vertices here.
            ShaderProgram program = program(show, true);
            if (program == null) return;

            RenderTarget main = minecraft.getMainRenderTarget();
            TextureTarget ghosts = target(main);

            drawBlocks(minecraft, ghosts, groups, argbs, size(show), toward(show), light);

            //The blocks already carry their group tints; the composite itself is untinted.
            composite(main, ghosts, program, 0xFF_FFFFFF);
            return;
        }

        // Each group then clears the ghost target and composites on its own. Groups with no blocks
        // or zero alpha return early inside draw.
        for (int i = 0; i < groups.size(); i++) {
            draw(groups.get(i), argbs[i], show, light);
        }
    }

    /**
     * Composites {@code blocks} shaded by the given effect {@code shader}.
     * <p>
     * The effect shader samples {@code GhostSampler}, {@code GhostDepthSampler},
     * {@code DepthSampler} and {@code EffectSampler} (the given {@code texture}, or the ghost
     * color target when null), and receives {@code GhostInverseViewProjection},
     * {@code GhostCamera} (eye position plus the toward-camera factor) and
     * {@code GhostParams0} to {@code GhostParams3} filled from {@code params}, missing
     * values reading as 0.
     */
    public static void drawEffect(Collection<GhostBlocks.Placed> blocks, Show show, Light light,
                                  ResourceLocation shader, @Nullable ResourceLocation texture, float[] params) {
        // There is no alpha check because the effect is untinted.
        if (blocks.isEmpty()) return;
        RenderSystem.assertOnRenderThread();

        ShaderProgram program = effect(show, shader);
        if (program == null) return;

        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.getMainRenderTarget();
        TextureTarget ghosts = target(main);

        // Computed once so the ghost pass and GhostCamera use the same factor.
        float toward = toward(show);
        //Pass 1 - the ghost buffer the effect shader samples.
        drawBlocks(minecraft, ghosts, List.of(blocks), null, size(show), toward, light);

        effectComposite(minecraft, main, ghosts, program, texture, params, toward);
    }

    /** The render sizing factor of one show mode. */
    private static float size(Show show) {
        return show == Show.THROUGH_WALLS ? GROW : show == Show.OVER_BLOCK ? 1.0F : SHRINK;
    }

    /** The pull-toward-camera factor of one show mode; only over-block ghosts pull in. */
    private static float toward(Show show) {
        return show == Show.OVER_BLOCK ? TOWARD_CAMERA : 1.0F;
    }

    /** True when every block of every visible group is a model with a solid render type. */
    private static boolean allSolid(Minecraft minecraft, ClientLevel level,
                                    List<? extends Collection<GhostBlocks.Placed>> groups, int[] argbs) {
        long now = Util.getMillis();
        for (int i = 0; i < groups.size(); i++) {
            if (argbs[i] >>> 24 == 0) continue;
            for (GhostBlocks.Placed block : groups.get(i)) {
                if (block.state().getRenderShape() != RenderShape.MODEL) return false;
                if (lit(minecraft, level, block, now).type != RenderType.solid()) return false;
            }
        }
        return true;
    }

    /**
     * Pass 1: every ghost block into the ghost target. With world lighting, model blocks
     * replay their cached level-lit mesh and the rest go through regular block rendering;
     * otherwise every block goes through regular block rendering.
     * {@code argbs} holds a tint per group, or null for no tint.
     */
    private static void drawBlocks(Minecraft minecraft, TextureTarget ghosts,
                                   List<? extends Collection<GhostBlocks.Placed>> groups, int @Nullable [] argbs,
                                   float size, float toward, Light light) {
        // Cleared on every pass so blocks from an earlier draw or group do not carry over.
        ghosts.clear(Minecraft.ON_OSX);
        ghosts.bindWrite(true);

        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        //Camera rotation only; blocks are translated relative to the eye below.
        modelView.mul(new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf())));
        RenderSystem.applyModelViewMatrix();
        try {
            // Only world lighting uses the level. Any other mode draws every block through the
            // second loop at full bright, even when a level is loaded.
            ClientLevel level = light == Light.WORLD ? minecraft.level : null;
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            PoseStack pose = new PoseStack();
            //Pull everything toward the camera by one uniform scale about the eye.
            pose.scale(toward, toward, toward);

            boolean others = level == null; // Without a level, every block goes through the second loop.
            if (level != null) {
                long now = Util.getMillis();
                sweep(now); // Forgets stale cached blocks at most once a second.

                //Model blocks replay their cached mesh with the level's baked lighting.
                brightLights();
                for (int group = 0; group < groups.size(); group++) {
                    // -1 marks an untinted pass, and replay then keeps the baked colors. -1 is
                    // opaque white, so multiplying by it would leave the colors unchanged anyway.
                    int argb = argbs == null ? -1 : argbs[group];
                    if (argbs != null && argb >>> 24 == 0) continue;
                    for (GhostBlocks.Placed block : groups.get(group)) {
                        if (block.state().getRenderShape() != RenderShape.MODEL) {
                            others = true;
                            continue;
                        }
                        LitBlock lit = lit(minecraft, level, block, now);
                        // Side culling against the level during build can leave a mesh with no
                        // vertices.
                        if (lit.vertices() == 0) continue;

                        pose.pushPose();
                        // The offset from the eye is taken in double before the pose stores
                        // floats, which keeps precision far from the world origin. Scaling then
                        // happens about the block centre: 1.02 puts each face 0.01 outside the
                        // block, and 0.998 puts it 0.001 inside.
                        pose.translate(block.pos().getX() - eye.x + 0.5,
                                block.pos().getY() - eye.y + 0.5,
                                block.pos().getZ() - eye.z + 0.5);
                        pose.scale(size, size, size);
                        pose.translate(-0.5F, -0.5F, -0.5F);
                        // Solid and cutout layers draw through their own buffers. Every other
                        // chunk layer goes through the translucent block sheet.
                        boolean chunk = lit.type == RenderType.solid()
                                || lit.type == RenderType.cutoutMipped()
                                || lit.type == RenderType.cutout();
                        lit.replay(buffers.getBuffer(chunk ? lit.type : Sheets.translucentCullBlockSheet()),
                                pose.last().pose(), argb);
                        pose.popPose();
                    }
                }
                // Flushes the replayed meshes while the bright shader lights are still set, since
                // the second loop may switch to level lighting before its own flush.
                buffers.endBatch();
            }
            // Returning here still runs the finally block, so the model view and lighting are
            // restored on this path too.
            if (!others) return; // Every block was replayed above.

            // Non-model blocks under world lighting take the level's lights.
            if (light == Light.BRIGHT) brightLights();
            else Lighting.setupLevel();

            for (int group = 0; group < groups.size(); group++) {
                if (argbs != null && argbs[group] >>> 24 == 0) continue;

                for (GhostBlocks.Placed block : groups.get(group)) {
                    if (level != null && block.state().getRenderShape() == RenderShape.MODEL) continue; // Replayed above

                    pose.pushPose();
                    pose.translate(block.pos().getX() - eye.x + 0.5,
                            block.pos().getY() - eye.y + 0.5,
                            block.pos().getZ() - eye.z + 0.5);
                    pose.scale(size, size, size);
                    pose.translate(-0.5F, -0.5F, -0.5F);
                    //The level's packed light at the block's position, or full bright without a level.
                    int lightCoords = level != null ? LevelRenderer.getLightColor(level, block.pos()) : FULL_BRIGHT;
                    minecraft.getBlockRenderer().renderSingleBlock(block.state(), pose, buffers,
                            lightCoords, OverlayTexture.NO_OVERLAY);
                    pose.popPose();
                }
            }
            buffers.endBatch();
        } finally {
            // The level lights are restored even after brightLights was used.
            Lighting.setupLevel();
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** Two shader lights along fixed opposite diagonal directions. */
    private static void brightLights() {
        // Splits the strength over three equal axes so each light vector has length 10: sqrt(3 ×
        // (10 / sqrt(3))²) = 10. The replayed DIAGONAL normal points along the first light and
        // against the second.
        float strength = LIGHT_STRENGTH / (float) Math.sqrt(3.0F);
        RenderSystem.setShaderLights(new Vector3f(strength, strength, strength),
                new Vector3f(-strength, -strength, -strength));
    }

    /**
     * One ghosted block's cached mesh: its model's vertices tesselated with the level's
     * lighting, replayed per frame with the vertex colors multiplied by the group tint.
     */
    private static final class LitBlock implements VertexConsumer {
        private BlockState state;
        private long builtAt;
        private long drawnAt;
        private RenderType type = RenderType.solid();
        private final FloatArrayList vertices = new FloatArrayList(); // x, y, z, u, v per vertex.
        private final IntArrayList colors = new IntArrayList();       // Baked vertex color and alpha.
        private final IntArrayList lights = new IntArrayList();
        private final Vector4f at = new Vector4f();

        private LitBlock(BlockState state) {
            this.state = state;
        }

        /**
         * There is one color per vertex, while the vertices list holds five floats per vertex.
         */
        int vertices() {
            return colors.size();
        }

        /** Tesselates the block's model into the cache with the level's lighting. */
        void build(Minecraft minecraft, ClientLevel level, GhostBlocks.Placed block) {
            vertices.clear();
            colors.clear();
            lights.clear();
            // The layer is recorded per build, so a rebuild for a new state can change which
            // buffer the mesh replays into.
            type = ItemBlockRenderTypes.getChunkRenderType(block.state());
            // The fresh PoseStack keeps vertices in block-local space so replay can place them
            // anywhere. Passing true culls faces hidden by neighbouring blocks in the level.
            minecraft.getBlockRenderer().getModelRenderer().tesselateBlock(level,
                    minecraft.getBlockRenderer().getBlockModel(block.state()), block.state(), block.pos(),
                    new PoseStack(), this, true, RANDOM, block.state().getSeed(block.pos()),
                    OverlayTexture.NO_OVERLAY);
        }

        /** Replays cached vertices through {@code pose}, tinted by {@code blockARGB} unless it is -1. */
        void replay(VertexConsumer consumer, Matrix4f pose, int blockARGB) {
            int n = colors.size();
            for (int i = 0; i < n; i++) {
                // Five floats per vertex, so vertex 2 reads x, y, z, u, v at indices 10 to 14.
                int p = i * 5;
                pose.transform(at.set(vertices.getFloat(p), vertices.getFloat(p + 1), vertices.getFloat(p + 2), 1.0F));
                // The tint multiplies every channel, alpha included.
                int argb = blockARGB == -1 ? colors.getInt(i) : FastColor.ARGB32.multiply(colors.getInt(i), blockARGB);
                consumer.addVertex(at.x, at.y, at.z, argb, vertices.getFloat(p + 3), vertices.getFloat(p + 4),
                        OverlayTexture.NO_OVERLAY, lights.getInt(i), DIAGONAL, DIAGONAL, DIAGONAL);
            }
        }

        // VertexConsumer: records what the model renderer emits.
        @Override public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
            // The order must match replay's offsets and setUv's size - 2, which relies on u and v
            // coming last.
            vertices.add(x); vertices.add(y); vertices.add(z);
            vertices.add(u); vertices.add(v);
            colors.add(color);
            lights.add(light);
        }
        @Override public VertexConsumer addVertex(float x, float y, float z) {
            //Defaults for the attributes set by the following calls.
            addVertex(x, y, z, -1, 0, 0, OverlayTexture.NO_OVERLAY, FULL_BRIGHT, 0, 1, 0);
            return this;
        }
        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Setters always edit the last recorded vertex, and they are ignored before any vertex
            // exists.
            if (!colors.isEmpty()) colors.set(colors.size() - 1, FastColor.ARGB32.color(alpha, red, green, blue));
            return this;
        }
        @Override public VertexConsumer setUv(float u, float v) {
            int p = vertices.size() - 2;
            if (p >= 0) {
                vertices.set(p, u);
                vertices.set(p + 1, v);
            }
            return this;
        }
        @Override public VertexConsumer setUv1(int u, int v) { return this; } // Overlay is not recorded.
        @Override public VertexConsumer setUv2(int u, int v) {
            // Packs the two light coordinates as low and high 16 bits. Block 240 and sky 240 give
            // 0x00F000F0, the full-bright value.
            if (!lights.isEmpty()) lights.set(lights.size() - 1, (u & 0xFFFF) | (v << 16));
            return this;
        }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    /** Returns the block's cached mesh, created or rebuilt when it went stale. */
    private static LitBlock lit(Minecraft minecraft, ClientLevel level, GhostBlocks.Placed block, long now) {
        // The key is the packed position alone, so a different state at the same position rebuilds
        // this entry rather than adding one.
        LitBlock lit = LIT.computeIfAbsent(block.pos().asLong(), key -> new LitBlock(block.state()));
        // Every lookup, including allSolid's check, counts as a draw for sweep.
        lit.drawnAt = now;
        // The mesh is reused only for the same state when it was built under LIT_MILLIS ago. A
        // builtAt of 0 marks an entry never built.
        if (lit.state == block.state() && lit.builtAt != 0L && now - lit.builtAt < LIT_MILLIS) return lit;
        lit.state = block.state();
        lit.builtAt = now;
        lit.build(minecraft, level, block);
        return lit;
    }

    /** Forgets blocks not drawn for {@link #FORGET_MILLIS}, at most once a second. */
    private static void sweep(long now) {
        // lastSwept starts at 0, so the first call sweeps. With a one-second check and a
        // two-second limit, an undrawn block is forgotten between 2 and about 3 seconds after its
        // last draw.
        if (now - lastSwept < 1_000L) return;
        lastSwept = now;
        LIT.values().removeIf(lit -> now - lit.drawnAt > FORGET_MILLIS);
    }

    /**
     * The composite pass: the ghost buffer over the screen, with the world depth copied
     * for the shader and {@code argb} as the color modulator.
     */
    private static void composite(RenderTarget main, TextureTarget ghosts, ShaderProgram program, int argb) {
        TextureTarget depth = worldDepth(main);
        // The world depth goes into its own target because the shader samples it while the main
        // target is bound for drawing.
        depth.copyDepthFrom(main);
        main.bindWrite(true);

        begin(program, main, ghosts, depth);
        // For example, 0x80FF0000 becomes (1, 0, 0, 0.502).
        program.setVec4("ColorModulator",
                ((argb >> 16) & 0xFF) / 255.0F,
                ((argb >> 8) & 0xFF) / 255.0F,
                (argb & 0xFF) / 255.0F,
                (argb >>> 24) / 255.0F);
        // Units 0 to 2 were bound in begin.
        end(main, 2);
    }

    /**
     * The effect pass: the effect shader over the ghost buffer, fed the ghost and world
     * depth targets, the effect texture, and the camera and parameter uniforms.
     */
    private static void effectComposite(Minecraft minecraft, RenderTarget main, TextureTarget ghosts,
                                        ShaderProgram program, @Nullable ResourceLocation texture, float[] params, float toward) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition();
        //The camera-relative view leaves the projection as a view-projection matrix;
        //inverting it unprojects the ghost buffer's depth into world space for the shader.
        INVERSE.set(RenderSystem.getProjectionMatrix())
                .mul(new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf())))
                .invert();

        int effectTexture = texture != null
                ? minecraft.getTextureManager().getTexture(texture).getId()
                : ghosts.getColorTextureId();
        TextureTarget depth = worldDepth(main);
        depth.copyDepthFrom(main);
        main.bindWrite(true);

        begin(program, main, ghosts, depth);
        //The effect texture sits outside the units bound in begin, so its unit binds here.
        RenderSystem.activeTexture(GL13.GL_TEXTURE3);
        RenderSystem.bindTexture(effectTexture);
        program.setSampler("EffectSampler", 3);
        program.setVec4("ColorModulator", 1, 1, 1, 1);
        program.setMatrix("GhostInverseViewProjection", INVERSE);
        program.setVec4("GhostCamera", (float) eye.x, (float) eye.y, (float) eye.z, toward);
        for (int i = 0; i < 4; i++) {
            program.setVec4(PARAMS[i],
                    param(params, i * 4), param(params, i * 4 + 1),
                    param(params, i * 4 + 2), param(params, i * 4 + 3));
        }
        // Unit 3 holds the effect texture, so it is released as well.
        end(main, 3);
    }

    /**
     * The effect program's four vec4 parameter uniforms, filled in order from the
     * {@code params} array.
     */
    private static final String[] PARAMS = {"GhostParams0", "GhostParams1", "GhostParams2", "GhostParams3"};

    private static void begin(ShaderProgram program, RenderTarget main, TextureTarget ghosts, TextureTarget depth) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With depth test and writes off, the full-screen quad reaches every pixel and leaves the
        // world depth untouched.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        program.use();
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.bindTexture(ghosts.getColorTextureId());
        RenderSystem.activeTexture(GL13.GL_TEXTURE1);
        RenderSystem.bindTexture(ghosts.getDepthTextureId());
        RenderSystem.activeTexture(GL13.GL_TEXTURE2);
        RenderSystem.bindTexture(depth.getDepthTextureId());
        program.setSampler("GhostSampler", 0);
        program.setSampler("GhostDepthSampler", 1);
        program.setSampler("DepthSampler", 2);
        // A pixel-space projection matching the quad corners in end, so the quad covers the whole
        // target.
        program.setMatrix("ProjMat", ORTHO.setOrtho(0.0F, (float) main.width, 0.0F, (float) main.height, 0.1F, 1000.0F));
        program.setVec2("OutSize", (float) main.width, (float) main.height);
    }

    private static void end(RenderTarget main, int lastUnit) {
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        builder.addVertex(0, 0, 500);
        builder.addVertex(main.width, 0, 500);
        builder.addVertex(main.width, main.height, 500);
        builder.addVertex(0, main.height, 500);
        BufferUploader.draw(builder.buildOrThrow());

        // The loop counts down so unit 0 is left active.
        for (int unit = lastUnit; unit >= 0; unit--) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
            RenderSystem.bindTexture(0);
        }
        ShaderProgram.release();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    private static float param(float[] params, int index) {
        // Missing values read 0. With five params, GhostParams1 gets (params[4], 0, 0, 0) and the
        // rest are zero.
        return index < params.length ? params[index] : 0.0F;
    }

    /** The program for a show mode, compiled on first use (and never retried once it fails). */
    @Nullable private static ShaderProgram program(Show show, boolean alpha) {
        //One program per show mode and alpha flag.
        int key = show.ordinal() * 2 + (alpha ? 1 : 0);
        // Keys are unique per mode and flag pair: ordinal 2 with alpha gives 5.
        ShaderProgram program = PROGRAMS.get(key);
        // A failure is recorded under the fragment shader id alone, so one failed compile stops
        // every mode and alpha flag from compiling until close.
        if (program == null && !FAILED.contains(FRAGMENT_SHADER.toString())) {
            try {
                program = ShaderProgram.compile(Minecraft.getInstance().getResourceManager(),
                        VERTEX_SHADER, FRAGMENT_SHADER,
                        List.of("GHOST_MODE " + show.ordinal(), "GHOST_ALPHA " + (alpha ? 1 : 0)),
                        List.of("Position"));
            } catch (IOException e) {
                CoolCatCanvas.LOGGER.error("Couldn't compile the ghost blocks shader", e);
                FAILED.add(FRAGMENT_SHADER.toString());
                return null;
            }
            PROGRAMS.put(key, program);
        }
        return program;
    }

    /** The effect program for a shader and show mode, compiled on first use. */
    @Nullable private static ShaderProgram effect(Show show, ResourceLocation shader) {
        // The mode is part of the key because GHOST_MODE differs per mode. Failures are kept per
        // key, so other modes of the same shader still compile.
        String key = shader + "/" + show.name();
        ShaderProgram program = EFFECTS.get(key);
        if (program == null && !FAILED.contains(key)) {
            try {
                program = ShaderProgram.compile(Minecraft.getInstance().getResourceManager(),
                        VERTEX_SHADER, shader, List.of("GHOST_MODE " + show.ordinal()), List.of("Position"));
            } catch (IOException e) {
                CoolCatCanvas.LOGGER.error("Couldn't compile the ghost effect shader {}", shader, e);
                FAILED.add(key);
                return null;
            }
            EFFECTS.put(key, program);
        }
        return program;
    }

    private static TextureTarget target(RenderTarget main) {
        if (target == null) {
            // Created with a depth buffer, which the shader samples as GhostDepthSampler, and a
            // transparent clear color so pixels without a ghost stay empty. It is resized to match
            // main so both targets share pixel coordinates.
            target = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
            target.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        } else if (target.width != main.width || target.height != main.height) {
            target.resize(main.width, main.height, Minecraft.ON_OSX);
        }
        return target;
    }

    private static TextureTarget worldDepth(RenderTarget main) {
        if (worldDepth == null) {
            // Only its depth is used, copied from main before each composite.
            worldDepth = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        } else if (worldDepth.width != main.width || worldDepth.height != main.height) {
            worldDepth.resize(main.width, main.height, Minecraft.ON_OSX);
        }
        return worldDepth;
    }
}
