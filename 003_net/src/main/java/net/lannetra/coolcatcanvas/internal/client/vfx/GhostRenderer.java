/*
 * Renders sets of blocks as tinted ghost overlays. Each draw call renders the blocks into an
 * offscreen colour-and-depth target, then draws one full-screen quad over the main target through
 * a fragment shader that also samples a copy of the world depth. The public draw methods pick a
 * compiled program by show mode. drawBlocks places every block relative to the camera with scales
 * chosen by that mode, and composite or effectComposite blend the result back. In WORLD light,
 * MODEL blocks are baked with the level's lighting through one shared capturing vertex consumer
 * into per-position caches that are rebuilt every half second, swept when unused and dropped when
 * the smooth-lighting setting changes. The static state (programs, targets, cached models, scratch
 * vectors) is touched from the draw entry points, each of which asserts the render thread.
 */
package net.lannetra.coolcatcanvas.internal.client.vfx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannetra.coolcatcanvas.api.client.vfx.GhostBlocks;
import net.lannetra.coolcatcanvas.internal.client.render.CanvasProgram;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.lannetra.coolcatcore.internal.platform.ClientServices;
import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Draws ghost blocks into an offscreen target and composites them over the world through a
 * fragment shader.
 */
public final class GhostRenderer {

    /** Block scale for through-walls ghosts. */
    private static final float GROW = 1.02f;
    /** Block scale for the show modes that are neither through-walls nor over-block. */
    private static final float SHRINK = 0.998f;
    /** Scale toward the camera for over-block ghosts. */
    private static final float TOWARD_CAMERA = 0.997f;

    /** How long a baked world-lit model is reused before it is rebuilt. */
    private static final long LIT_MILLIS = 500L;

    /** How long a baked model that is no longer drawn is kept. */
    private static final long FORGET_MILLIS = 2000L;

    /** Packed full-bright light. */
    private static final int FULL_BRIGHT = 15728880;

    /** Strength of the shader lights in {@link GhostBlocks.Light#BRIGHT} mode. */
    private static final float LIGHT_STRENGTH = 10.0f;

    /**
     * Every program shares this vertex shader; only the fragment shader and the define list differ
     * between cache keys.
     */
    private static final ResourceLocation VERTEX_SHADER = new ResourceLocation("minecraft", "shaders/program/sobel.vsh");
    private static final ResourceLocation FRAGMENT_SHADER = CoolCatCanvas.rl("shaders/core/ghost.fsh");

    /** Compiled programs by key; a key that failed to compile is not tried again. */
    private static final Map<String, CanvasProgram> PROGRAMS = new HashMap<>();
    /**
     * Keys whose compile threw; compiled() checks this before trying, and only close() clears it.
     */
    private static final Set<String> FAILED = new HashSet<>();

    /** Baked world-lit models, keyed by packed block position. */
    private static final Map<Long, LitBlock> LIT = new HashMap<>();
    /** Reused for every bake. */
    private static final Capture CAPTURE = new Capture();
    /**
     * One random source handed to every bake; like CAPTURE it is only used on the render thread.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /**
     * Time of the last sweep in milliseconds; it starts at zero, so the first WORLD-light pass
     * always sweeps.
     */
    private static long lastSwept;
    /** The smooth-lighting setting the models were baked under; a change drops them all. */
    private static boolean litSmooth;

    /**
     * Created on first use and resized in target() whenever the main target's size differs.
     */
    @Nullable private static TextureTarget target;
    /**
     * Receives a copy of the main target before each composite, so the shader reads world depth
     * from a texture other than the one being drawn into.
     */
    @Nullable private static TextureTarget worldDepth;

    private GhostRenderer() {}

    /** Drops every baked model; they are rebuilt when next drawn. */
    public static void clearModels() {
        // Only the baked models go; compiled programs and the two offscreen targets are kept.
        LIT.clear();
    }

    /**
     * Closes and forgets every compiled program and clears FAILED, so a shader that failed before
     * is compiled again on the next draw; cached models and targets are left as they are.
     */
    public static void close() {
        PROGRAMS.values().forEach(CanvasProgram::close);
        PROGRAMS.clear();
        FAILED.clear();
    }

    /**
     * Draws the blocks as ghosts tinted by {@code argb}. Does nothing when {@code argb} is fully
     * transparent or there are no blocks.
     */
    public static void draw(Collection<GhostBlocks.Placed> blocks, int argb, GhostBlocks.Show show,
                            GhostBlocks.Light light) {
        // argb >>> 24 is the alpha byte as an unsigned value: 0x00FFFFFF gives 0 and draws
        // nothing, while 0x01FFFFFF gives 1 and draws.
        if (blocks.isEmpty() || argb >>> 24 == 0) {
            return;
        }
        RenderSystem.assertOnRenderThread();

        // The single-colour path uses the program without the alpha define, because here the tint
        // is applied once in the composite through ColorModulator rather than per vertex.
        CanvasProgram program = program(show, false);
        if (program == null) {
            return; // the shader failed to compile
        }
        Minecraft minecraft = Minecraft.m_91087_();
        RenderTarget main = minecraft.m_91385_();
        TextureTarget ghosts = target(main);
        // Null colours make drawBlocks treat the one group as untinted (-1), so the colour comes
        // only from the composite.
        drawBlocks(minecraft, ghosts, List.of(blocks), null, size(show), toward(show), light);
        composite(main, ghosts, program, argb);
    }

    /**
     * Draws several block groups, each with its own color. In {@link GhostBlocks.Light#WORLD} light,
     * when every visible ghost only bakes to the solid layer, all groups share one pass and one
     * composite; otherwise each group is drawn on its own.
     */
    public static void draw(List<? extends Collection<GhostBlocks.Placed>> groups, int[] argbs,
                            GhostBlocks.Show show, GhostBlocks.Light light) {
        RenderSystem.assertOnRenderThread();
        boolean any = false;
        for (int i = 0; i < groups.size(); i++) {
            // argbs is read at each group index, so it must be at least as long as groups; any
            // becomes true once one group has blocks and a non-zero alpha.
            any |= !groups.get(i).isEmpty() && argbs[i] >>> 24 != 0;
        }
        if (!any) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Sharing one pass needs a loaded level and ghosts that all bake to the solid layer;
        // allSolid also bakes and caches their models as it checks.
        if (light == GhostBlocks.Light.WORLD && minecraft.f_91073_ != null
                && allSolid(minecraft.f_91073_, groups, argbs)) {
            // The alpha program is used because each group's colour is carried in the vertices
            // that drawBlocks emits.
            CanvasProgram program = program(show, true);
            if (program == null) {
                return;
            }
            RenderTarget main = minecraft.m_91385_();
            TextureTarget ghosts = target(main);
            drawBlocks(minecraft, ghosts, groups, argbs, size(show), toward(show), light);
            // -1 gives a modulator of (1, 1, 1, 1), so the per-vertex group tints are not
            // multiplied a second time.
            composite(main, ghosts, program, -1);
            return;
        }
        for (int i = 0; i < groups.size(); i++) {
            // Each group gets its own full pass; the single-group draw skips empty or transparent
            // groups itself.
            draw(groups.get(i), argbs[i], show, light);
        }
    }

    /**
     * Draws the blocks and composites them through a custom fragment shader, with an optional
     * texture and up to sixteen float parameters; missing parameters are zero.
     */
    public static void drawEffect(Collection<GhostBlocks.Placed> blocks, GhostBlocks.Show show, GhostBlocks.Light light,
                                  ResourceLocation shader, @Nullable ResourceLocation texture, float[] params) {
        if (blocks.isEmpty()) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        // The program is cached per shader id and show mode, so the same effect shader under two
        // modes compiles twice.
        CanvasProgram program = effectProgram(show, shader);
        if (program == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        RenderTarget main = minecraft.m_91385_();
        TextureTarget ghosts = target(main);
        // Computed once so the geometry scale and the value sent as the w of GhostCamera are the
        // same.
        float toward = toward(show);
        drawBlocks(minecraft, ghosts, List.of(blocks), null, size(show), toward, light);
        effectComposite(minecraft, main, ghosts, program, texture, params, toward);
    }

    /** The block scale for a show mode. */
    private static float size(GhostBlocks.Show show) {
        // A THROUGH_WALLS block scaled by 1.02 about its centre reaches 0.51 from the centre on
        // each side instead of 0.5; OVER_BLOCK keeps 1.0 and other modes use 0.998.
        return show == GhostBlocks.Show.THROUGH_WALLS ? GROW : show == GhostBlocks.Show.OVER_BLOCK ? 1.0f : SHRINK;
    }

    /** The scale toward the camera for a show mode; only over-block ghosts are pulled in. */
    private static float toward(GhostBlocks.Show show) {
        // The scale is applied about the eye, so every point stays on its ray from the camera: it
        // lands on the same pixel with a smaller depth, e.g. a point 10 blocks away is drawn at
        // 9.97.
        return show == GhostBlocks.Show.OVER_BLOCK ? TOWARD_CAMERA : 1.0f;
    }

    /**
     * Whether every visible ghost is a {@link RenderShape#MODEL} block whose baked model only
     * uses the solid layer.
     */
    private static boolean allSolid(ClientLevel level, List<? extends Collection<GhostBlocks.Placed>> groups,
                                    int[] argbs) {
        // One timestamp is shared by every bake in this check.
        long now = Util.m_137550_();
        // Run before any lit() call so models baked under the old smooth-lighting setting are not
        // reported on.
        checkSmooth();
        for (int i = 0; i < groups.size(); i++) {
            if (argbs[i] >>> 24 == 0) {
                continue;
            }
            for (GhostBlocks.Placed block : groups.get(i)) {
                // Such a block would be drawn by drawBlocks' block-state path, which does not
                // apply the per-group tint, so the shared pass is refused.
                if (block.state().m_60799_() != RenderShape.MODEL) {
                    return false;
                }
                // A model baked here stays cached for the following drawBlocks pass, which reuses
                // it unless its state changed or 500 ms passed.
                LitBlock lit = lit(level, block, now);
                for (Map.Entry<RenderType, IntArrayList> layer : lit.layers.entrySet()) {
                    // Lists left empty by an earlier bake are ignored; any non-empty list in a
                    // layer other than the solid one ends the shared pass.
                    if (!layer.getValue().isEmpty() && layer.getKey() != RenderType.m_110451_()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Drops the baked models when the smooth-lighting setting changed. */
    private static void checkSmooth() {
        // litSmooth starts false, so the first call with smooth lighting on clears the cache,
        // which may still be empty.
        boolean smooth = Minecraft.m_91086_();
        if (smooth != litSmooth) {
            litSmooth = smooth;
            LIT.clear();
        }
    }

    private static void drawBlocks(Minecraft minecraft, TextureTarget ghosts,
                                   List<? extends Collection<GhostBlocks.Placed>> groups, int @Nullable [] argbs,
                                   float size, float toward, GhostBlocks.Light light) {
        ghosts.m_83954_(Minecraft.f_91002_);
        ghosts.m_83947_(true);

        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();

        // Only the camera's rotation is pushed, pitch and then yaw plus 180 degrees; no
        // translation is needed because block positions below are already relative to the eye.
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
        modelView.m_252781_(Axis.f_252436_.m_252977_(camera.m_90590_() + 180.0f));
        RenderSystem.applyModelViewMatrix();

        // The finally block pops the model-view stack even when drawing throws, so the stack stays
        // balanced for the rest of the frame.
        try {
            if (light == GhostBlocks.Light.BRIGHT) {
                // 10 / √3 ≈ 5.77 per component gives each of the two opposite light vectors a
                // length of 10.
                float strength = LIGHT_STRENGTH / (float) Math.sqrt(3.0);
                RenderSystem.setShaderLights(new Vector3f(strength, strength, strength), new Vector3f(-strength, -strength, -strength));
            } else {
                Lighting.m_252756_(modelView.m_85850_().m_252922_());
            }

            // Only WORLD light bakes the blocks with the level's own lighting.
            ClientLevel level = light == GhostBlocks.Light.WORLD ? minecraft.f_91073_ : null;
            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
            PoseStack pose = new PoseStack();
            // This outer scale comes before any block translation, so it multiplies the
            // camera-relative offsets as well as the block sizes.
            pose.m_85841_(toward, toward, toward); // pull toward the camera
            long now = Util.m_137550_();
            if (level != null) {
                checkSmooth();
                // Only WORLD light bakes models, so only that path checks the setting and sweeps
                // the cache.
                sweep(now);
            }
            for (int group = 0; group < groups.size(); group++) {
                // Without per-group colours the tint is -1, whose alpha of 255 never skips a
                // group.
                int argb = argbs == null ? -1 : argbs[group];
                if (argb >>> 24 == 0) {
                    continue;
                }
                for (GhostBlocks.Placed block : groups.get(group)) {
                    pose.m_85836_();
                    // Translating to the block centre, scaling, then translating back by half a
                    // block scales each block about its own centre, e.g. a 0.998 block spans 0.001
                    // to 0.999 in its cell.
                    pose.m_85837_(block.pos().m_123341_() - eye.f_82479_ + 0.5,
                            block.pos().m_123342_() - eye.f_82480_ + 0.5,
                            block.pos().m_123343_() - eye.f_82481_ + 0.5);
                    pose.m_85841_(size, size, size);
                    pose.m_252880_(-0.5f, -0.5f, -0.5f);

                    // Baked models are only used for WORLD-light MODEL blocks; any other block
                    // goes through the block renderer with the level's light at its position, or
                    // full bright, and without the group tint.
                    if (level != null && block.state().m_60799_() == RenderShape.MODEL) {
                        draw(lit(level, block, now), pose, buffers, argbs == null ? -1 : argb);
                    } else {
                        int lightCoords = level != null
                                ? LevelRenderer.m_109541_(level, block.pos())
                                : FULL_BRIGHT;
                        minecraft.m_91289_().m_110912_(block.state(), pose, buffers, lightCoords, OverlayTexture.f_118083_);
                    }
                    pose.m_85849_();
                }
            }
            // The batch ends inside the try, while the camera rotation is still pushed on the
            // model-view stack.
            buffers.m_109911_();
        } finally {
            // Repeats the lighting call of the non-BRIGHT branch so shader lights set for BRIGHT
            // mode do not carry over, and runs before the pose is popped.
            Lighting.m_252756_(modelView.m_85850_().m_252922_());
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** A ghost's baked vertices, one list per render layer. */
    private static final class LitBlock {
        /** The state the model was baked from. */
        private BlockState state;
        /**
         * False until the first bake, which forces that bake whatever builtAt holds.
         */
        private boolean built;
        /**
         * Compared with LIT_MILLIS to decide when the model is rebuilt.
         */
        private long builtAt;
        /**
         * Stamped on every lookup; sweep() drops entries whose stamp is too old.
         */
        private long drawnAt;
        /**
         * Insertion order keeps the layers in the order they were first baked; the lists are
         * reused across rebuilds.
         */
        private final Map<RenderType, IntArrayList> layers = new LinkedHashMap<>();

        private LitBlock(BlockState state) {
            this.state = state;
        }
    }

    /**
     * The ghost's baked model, rebuilt when its state changed, it was never built or it is
     * at least {@link #LIT_MILLIS} old.
     */
    private static LitBlock lit(ClientLevel level, GhostBlocks.Placed block, long now) {
        // The key is the packed position, so two ghosts at one position share one entry and
        // rebuild it in turn when their states differ.
        LitBlock lit = LIT.computeIfAbsent(block.pos().m_121878_(), k -> new LitBlock(block.state()));
        // Stamped even when the model is reused, which keeps it from being swept.
        lit.drawnAt = now;
        // States are compared by reference; a model built at 1000 ms is reused at 1499 ms and
        // rebuilt at 1500 ms.
        if (lit.state != block.state() || !lit.built || now - lit.builtAt >= LIT_MILLIS) {
            lit.state = block.state();
            lit.built = true;
            lit.builtAt = now;
            // Lists are cleared rather than removed, keeping their capacity and key order; a layer
            // that this bake does not produce stays empty and is skipped when drawing.
            lit.layers.values().forEach(IntArrayList::clear);
            // Each layer callback points the one shared CAPTURE at that layer's list, so bakes
            // must not overlap; the identity pose stores block-local coordinates and the real pose
            // is applied at redraw.
            ClientServices.get().tesselateWorldBlock(level, block.state(), block.pos(), new PoseStack(),
                    layer -> CAPTURE.into(lit.layers.computeIfAbsent(layer, k -> new IntArrayList())), RANDOM);
        }
        return lit;
    }

    /** Scratch vectors for redrawing baked models; used on the render thread only. */
    private static final Vector4f POSITION = new Vector4f();
    /**
     * Scratch normal, like POSITION overwritten for every vertex.
     */
    private static final Vector3f NORMAL = new Vector3f();
    /**
     * Base texture unit; bind() and endFullScreen() add the unit number to it.
     */
    private static final int GL13_TEXTURE0 = 33984;

    /** Redraws a baked model through the pose, its colors multiplied by {@code tint}. */
    private static void draw(LitBlock lit, PoseStack pose, MultiBufferSource buffers, int tint) {
        // Positions go through the pose matrix and normals through its normal matrix.
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normals = pose.m_85850_().m_252943_();
        // A tint of 0x80FF0000 gives A 128/255 ≈ 0.502, R 1, G 0 and B 0; a tint of -1 gives 1 for
        // every channel and leaves the baked colours unchanged.
        float tintA = (tint >>> 24) / 255.0f;
        float tintR = ((tint >> 16) & 0xFF) / 255.0f;
        float tintG = ((tint >> 8) & 0xFF) / 255.0f;
        float tintB = (tint & 0xFF) / 255.0f;
        for (Map.Entry<RenderType, IntArrayList> layer : lit.layers.entrySet()) {
            IntArrayList data = layer.getValue();
            if (data.isEmpty()) {
                continue;
            }
            VertexConsumer consumer = buffers.m_6299_(ghostLayer(layer.getKey()));
            int[] vertices = data.elements();
            // The loop is bounded by size(), not by the backing array, which may be longer, and
            // reads only whole vertices: 40 ints are four vertices at offsets 0, 10, 20 and 30.
            for (int i = 0; i + Capture.STRIDE <= data.size(); i += Capture.STRIDE) {
                // The position is treated as a point with w = 1 so the pose's translation applies.
                POSITION.set(Float.intBitsToFloat(vertices[i]), Float.intBitsToFloat(vertices[i + 1]),
                        Float.intBitsToFloat(vertices[i + 2]), 1f).mul(matrix);
                NORMAL.set(Float.intBitsToFloat(vertices[i + 7]), Float.intBitsToFloat(vertices[i + 8]),
                        Float.intBitsToFloat(vertices[i + 9])).mul(normals);
                // The baked ARGB colour is unpacked and multiplied channel by channel with the
                // tint; the baked light at index 6 is passed through, and the overlay is a fixed
                // value because Capture never stored one.
                int color = vertices[i + 3];
                consumer.m_5954_(POSITION.x(), POSITION.y(), POSITION.z(),
                        ((color >> 16) & 0xFF) / 255.0f * tintR, ((color >> 8) & 0xFF) / 255.0f * tintG,
                        (color & 0xFF) / 255.0f * tintB, (color >>> 24) / 255.0f * tintA,
                        Float.intBitsToFloat(vertices[i + 4]), Float.intBitsToFloat(vertices[i + 5]),
                        OverlayTexture.f_118083_, vertices[i + 6], NORMAL.x(), NORMAL.y(), NORMAL.z());
            }
        }
    }

    /** The layer a baked layer is redrawn in. */
    private static RenderType ghostLayer(RenderType layer) {
        // These three layers are redrawn in the same layer they were baked in.
        if (layer == RenderType.m_110451_() || layer == RenderType.m_110463_() || layer == RenderType.m_110457_()) {
            return layer;
        }
        // This one layer is swapped for another only while the client flag read here is false.
        if (layer == RenderType.m_110466_() && !Minecraft.m_91085_()) {
            return RenderType.m_110469_();
        }
        // Every other layer falls back to the second of the pass-through layers.
        return RenderType.m_110463_();
    }

    /** At most once a second, forgets models that were not drawn for {@link #FORGET_MILLIS}. */
    private static void sweep(long now) {
        // With the last sweep at 1000 ms, calls before 2000 ms return at once.
        if (now - lastSwept < 1000L) {
            return;
        }
        lastSwept = now;
        // The comparison is strict: a model last drawn at 1000 ms survives a sweep at 3000 ms and
        // is dropped by one at 3001 ms or later.
        LIT.values().removeIf(lit -> now - lit.drawnAt > FORGET_MILLIS);
    }

    /**
     * Composites the ghost target over {@code main} through the ghost program, with a copy of the
     * world depth bound as well.
     */
    private static void composite(RenderTarget main, TextureTarget ghosts, CanvasProgram program, int argb) {
        // The world depth is copied before the main target is bound for drawing, because the
        // shader samples it while the quad is drawn into that target.
        TextureTarget depth = worldDepth(main);
        depth.m_83945_(main); // copy of the world depth

        main.m_83947_(true); // draw back into the main target

        beginFullScreen();
        program.use();
        // Units 0, 1 and 2 hold the ghost colour, the ghost depth and the world depth, and the
        // sampler integers below name the same units.
        bind(0, ghosts.m_83975_());
        bind(1, ghosts.m_83980_());
        bind(2, depth.m_83980_());
        program.setInt("GhostSampler", 0);
        program.setInt("GhostDepthSampler", 1);
        program.setInt("DepthSampler", 2);
        // The ARGB int is reordered to RGBA: 0x80FF0000 becomes (1, 0, 0, 0.502), and -1 becomes
        // (1, 1, 1, 1).
        program.setVec4("ColorModulator",
                ((argb >> 16) & 0xFF) / 255.0f, ((argb >> 8) & 0xFF) / 255.0f, (argb & 0xFF) / 255.0f, (argb >>> 24) / 255.0f);
        fullScreen(main, program);
        // Unit 2 is the highest unit bound above.
        endFullScreen(2);
    }

    /**
     * Composites the ghost target over {@code main} through an effect shader, handing it the
     * inverse view-projection matrix, the camera position and the parameters.
     */
    private static void effectComposite(Minecraft minecraft, RenderTarget main, TextureTarget ghosts,
                                        CanvasProgram program, @Nullable ResourceLocation texture,
                                        float[] params, float toward) {
        Camera camera = minecraft.f_91063_.m_109153_();
        // The view is rebuilt from the same two rotations drawBlocks used, without translation,
        // matching the camera-relative geometry.
        Matrix4f view = new Matrix4f()
                .rotation(Axis.f_252529_.m_252977_(camera.m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(camera.m_90590_() + 180.0f));
        // Inverting projection × view lets the shader map a screen position and depth back to a
        // camera-relative position.
        Matrix4f inverse = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(view).invert();
        Vec3 eye = camera.m_90583_();
        // Without a texture the ghost image stands in for the effect texture.
        int effectTexture = texture != null
                ? minecraft.m_91097_().m_118506_(texture).m_117963_()
                : ghosts.m_83975_();

        TextureTarget depth = worldDepth(main);
        depth.m_83945_(main);

        main.m_83947_(true);
        beginFullScreen();
        program.use();
        bind(0, ghosts.m_83975_());
        bind(1, ghosts.m_83980_());
        bind(2, depth.m_83980_());
        // The effect texture, or the ghost colour when none is given, goes on unit 3.
        bind(3, effectTexture);
        if (texture != null) {
            // Repeat wrapping and nearest filtering for the effect texture.
            GlStateManager._texParameter(3553, 10242, 10497);
            GlStateManager._texParameter(3553, 10243, 10497);
            GlStateManager._texParameter(3553, 10241, 9728);
            GlStateManager._texParameter(3553, 10240, 9728);
        }
        program.setInt("GhostSampler", 0);
        program.setInt("GhostDepthSampler", 1);
        program.setInt("DepthSampler", 2);
        program.setInt("EffectSampler", 3);
        program.setVec4("ColorModulator", 1f, 1f, 1f, 1f);
        program.setMat4("GhostInverseViewProjection", inverse);
        // The eye position fills xyz and the toward scale fills w.
        program.setVec4("GhostCamera", (float) eye.f_82479_, (float) eye.f_82480_, (float) eye.f_82481_, toward);
        // Sixteen slots fill four vec4 uniforms: with six params, GhostParams1 is (p4, p5, 0, 0)
        // and GhostParams2 and GhostParams3 are all zero.
        for (int i = 0; i < 4; i++) {
            program.setVec4("GhostParams" + i,
                    param(params, i * 4), param(params, i * 4 + 1), param(params, i * 4 + 2), param(params, i * 4 + 3));
        }
        fullScreen(main, program);
        // Unit 3 is the highest unit bound above.
        endFullScreen(3);
    }

    private static float param(float[] params, int index) {
        // Indexes past the array read as zero; params beyond the sixteenth are never read.
        return index < params.length ? params[index] : 0f;
    }

    private static void bind(int unit, int texture) {
        RenderSystem.activeTexture(GL13_TEXTURE0 + unit);
        RenderSystem.bindTexture(texture);
    }

    private static void beginFullScreen() {
        // Depth testing and depth writes are off so the quad is neither rejected by nor written
        // into the world depth; endFullScreen turns these back on and blending off.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc(); // the ghost's translucent tint over the world
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
    }

    private static void fullScreen(RenderTarget main, CanvasProgram program) {
        // The ortho projection spans the target in pixels, so for a 1920 × 1080 target the quad
        // corners are (0, 0), (1920, 0), (1920, 1080) and (0, 1080).
        program.setMat4("ProjMat", new Matrix4f().setOrtho(0.0f, main.f_83915_, 0.0f, main.f_83916_, 0.1f, 1000.0f));
        program.setVec2("OutSize", main.f_83915_, main.f_83916_);

        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        builder.m_5483_(0.0, 0.0, 500.0).m_5752_();
        builder.m_5483_(main.f_83915_, 0.0, 500.0).m_5752_();
        builder.m_5483_(main.f_83915_, main.f_83916_, 500.0).m_5752_();
        builder.m_5483_(0.0, main.f_83916_, 500.0).m_5752_();
        BufferUploader.m_231209_(builder.m_231175_());
    }

    private static void endFullScreen(int lastUnit) {
        // Units are unbound from the highest down, so unit 0 is left active at the end.
        for (int unit = lastUnit; unit >= 0; unit--) {
            RenderSystem.activeTexture(GL13_TEXTURE0 + unit);
            RenderSystem.bindTexture(0);
        }
        CanvasProgram.unuse();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    @Nullable
    private static CanvasProgram program(GhostBlocks.Show show, boolean alpha) {
        // Keys look like "ghost/OVER_BLOCK/alpha"; GHOST_MODE carries the show mode's ordinal and
        // GHOST_ALPHA is 1 or 0.
        return compiled("ghost/" + show.name() + (alpha ? "/alpha" : ""), FRAGMENT_SHADER,
                List.of("GHOST_MODE " + show.ordinal(), "GHOST_ALPHA " + (alpha ? 1 : 0)));
    }

    @Nullable
    private static CanvasProgram effectProgram(GhostBlocks.Show show, ResourceLocation shader) {
        // The shader id is turned into a fragment path in the same namespace: "example:ripple"
        // loads "example:shaders/ripple.fsh".
        return compiled("effect/" + shader + "/" + show.name(),
                new ResourceLocation(shader.m_135827_(), "shaders/" + shader.m_135815_() + ".fsh"),
                List.of("GHOST_MODE " + show.ordinal()));
    }

    @Nullable
    private static CanvasProgram compiled(String key, ResourceLocation fragment, List<String> defines) {
        CanvasProgram program = PROGRAMS.get(key);
        // A key that is neither cached nor marked failed is compiled once; an IOException is
        // logged and recorded, so later frames return null without retrying.
        if (program == null && !FAILED.contains(key)) {
            try {
                program = CanvasProgram.compile(Minecraft.m_91087_().m_91098_(),
                        "ghost blocks " + key, VERTEX_SHADER, fragment, defines);
            } catch (IOException e) {
                CoolCatCanvas.LOGGER.error("Couldn't compile the ghost blocks shader {}", fragment, e);
                FAILED.add(key);
                return null;
            }
            PROGRAMS.put(key, program);
            return program;
        }
        return program;
    }

    /**
     * Created at the main target's size on first use and resized whenever the two sizes differ.
     */
    private static TextureTarget target(RenderTarget main) {
        if (target == null) {
            target = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            target.m_83931_(0.0f, 0.0f, 0.0f, 0.0f); // see-through where nothing is drawn
        } else if (target.f_83915_ != main.f_83915_ || target.f_83916_ != main.f_83916_) {
            target.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
        }
        return target;
    }

    /**
     * Same lazy creation and resizing as target(), for the depth copy.
     */
    private static TextureTarget worldDepth(RenderTarget main) {
        if (worldDepth == null) {
            worldDepth = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
        } else if (worldDepth.f_83915_ != main.f_83915_ || worldDepth.f_83916_ != main.f_83916_) {
            worldDepth.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
        }
        return worldDepth;
    }

    /**
     * A {@link VertexConsumer} that captures tesselated vertices into an int list,
     * {@link #STRIDE} ints per vertex.
     */
    private static final class Capture implements VertexConsumer {
        /** Ints per vertex: XYZ, packed ARGB color, UV, light, normal. */
        static final int STRIDE = 10;

        /**
         * A placeholder until lit() points the consumer at a layer's list with into().
         */
        private IntArrayList into = new IntArrayList();

        private float x;
        private float y;
        private float z;
        private float u;
        private float v;
        private float normalX;
        private float normalY;
        private float normalZ;
        /**
         * -1 is opaque white, the colour stored for a vertex that never received one.
         */
        private int color = -1;
        private int light;

        private Capture into(IntArrayList into) {
            this.into = into;
            return this;
        }

        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            // red 255, green 128, blue 0, alpha 255 pack to 0xFFFF8000.
            color = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this; // the overlay is not captured
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            // The two 16-bit halves are packed low then high: u 16 and v 32 give 16 | 32 << 16 =
            // 2097168.
            light = u & 0xFFFF | (v & 0xFFFF) << 16;
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            normalX = x;
            normalY = y;
            normalZ = z;
            return this;
        }

        @Override
        public void m_5752_() {
            // Ten ints are written in the order draw(LitBlock, ...) reads them: position at 0 to
            // 2, colour at 3, UV at 4 and 5, light at 6, normal at 7 to 9.
            into.add(Float.floatToRawIntBits(x));
            into.add(Float.floatToRawIntBits(y));
            into.add(Float.floatToRawIntBits(z));
            into.add(color);
            into.add(Float.floatToRawIntBits(u));
            into.add(Float.floatToRawIntBits(v));
            into.add(light);
            into.add(Float.floatToRawIntBits(normalX));
            into.add(Float.floatToRawIntBits(normalY));
            into.add(Float.floatToRawIntBits(normalZ));
            // Only the colour is reset; position, UV, light and normal carry over to the next
            // vertex until set again.
            color = -1;
        }

        @Override
        public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v,
                            int overlay, int light, float normalX, float normalY, float normalZ) {
            m_5483_(x, y, z);
            // Float channels are scaled by 255 and truncated, so 0.5 becomes 127.
            m_6122_((int) (red * 255), (int) (green * 255), (int) (blue * 255), (int) (alpha * 255));
            m_7421_(u, v);
            // The packed light is split into its halves and repacked by m_7120_ into the same int.
            m_7120_(light & 0xFFFF, (light >> 16) & 0xFFFF);
            m_5601_(normalX, normalY, normalZ);
            m_5752_();
        }

        /**
         * Does nothing; the stored colour comes only from m_6122_ or the bulk call above.
         */
        public void m_7404_(int red, int green, int blue, int alpha) {}

        public void m_141991_() {}
    }
}
