package net.lannetra.coolcatcanvas.internal.client.vfx;

import com.mojang.blaze3d.systems.RenderSystem;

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
import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_276;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4696;
import net.minecraft.class_4722;
import net.minecraft.class_5253;
import net.minecraft.class_5819;
import net.minecraft.class_6367;
import net.minecraft.class_638;
import net.minecraft.class_761;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Draws <b>ghosted</b> blocks: the blocks are rendered into a private off-screen target and then
 * composited onto the main target through the {@code core/ghost} shader, or through a custom
 * effect shader.
 * <p>
 * <b>Lighting</b> has modes - see {@link GhostBlocks.Light}. With
 * {@linkplain GhostBlocks.Light#WORLD world} light, blocks with a plain model are built once into
 * vertex data (see {@link LitBlock}) and replayed with the world's light; every other block goes
 * through the block renderer.
 */
public final class GhostRenderer {

    /** Scale applied to each block in {@link Show#THROUGH_WALLS}: slightly above 1 so neighbouring
     * ghosts overlap. */
    private static final float GROW = 1.02F;

    /** Scale applied to each block in the modes other than {@link Show#THROUGH_WALLS} and
     * {@link Show#OVER_BLOCK}: a hair smaller than the block. */
    private static final float SHRINK = 0.998F;

    /** Pulls every ghost toward the camera in {@link Show#OVER_BLOCK}. */
    private static final float TOWARD_CAMERA = 0.997F;

    /** How long a built model is reused before it is rebuilt. */
    private static final long LIT_MILLIS = 500L;

    /** A built model that wasn't drawn for this long is dropped from {@link #LIT}. */
    private static final long FORGET_MILLIS = 2000L;

    /** The built models, keyed by packed block position. */
    private static final Map<Long, LitBlock> LIT = new HashMap<>();

    /** When {@link #LIT} was last swept, so it's pruned about once a second instead of every
     * frame. */
    private static long lastSwept;

    /** Packed full block and sky light. */
    private static final int FULL_BRIGHT = 15728880;

    /** Strength of the lights set by {@link #brightLights}. */
    private static final float LIGHT_STRENGTH = 10F;

    /** Each component of the unit normal along the cube diagonal that every replayed vertex is
     * given. */
    private static final float DIAGONAL = (float) (1D / Math.sqrt(3D));

    private static final class_2960 VERTEX_SHADER = CoolCatCanvas.rl("post/screenquad");
    private static final class_2960 FRAGMENT_SHADER = CoolCatCanvas.rl("core/ghost");

    /** Shader variants keyed by ({@linkplain Show mode} * 2) + (alpha variant). */
    private static final Map<Integer, ShaderProgram> PROGRAMS = new HashMap<>();
    private static final Map<String, ShaderProgram> EFFECTS = new HashMap<>();
    private static final Set<String> FAILED = new HashSet<>();

    /** Random source handed to the block model renderer. */
    private static final class_5819 RANDOM = class_5819.method_43047();

    private static final Matrix4f ORTHO = new Matrix4f();
    private static final Matrix4f INVERSE = new Matrix4f();

    @Nullable private static class_6367 target;
    @Nullable private static class_6367 worldDepth;

    private GhostRenderer() {}

    /** Drops every built model so each one is rebuilt the next time it is drawn. */
    public static void clearModels() {
        LIT.clear();
    }

    /** Frees every shader program and built model, and forgets which shaders failed. */
    public static void close() {
        // FAILED is cleared too, so shaders that failed are compiled again on their next use.
        PROGRAMS.values().forEach(ShaderProgram::close);
        PROGRAMS.clear();
        EFFECTS.values().forEach(ShaderProgram::close);
        EFFECTS.clear();
        FAILED.clear();
        LIT.clear();
    }

    /**
     * Draws every gathered block in one tint.
     *
     * @param blocks the positions to ghost, together with their states
     * @param argb   the tint to fill the silhouette with
     * @param show   what it shows through
     * @param light  {@link Light#WORLD} for the world's light, {@link Light#BRIGHT} for the brighter
     *               corner light, otherwise the standard lighting at full brightness
     */
    public static void draw(Collection<GhostBlocks.Placed> blocks, int argb, Show show, Light light) {
        // Zero alpha in the tint means nothing would show, so no work is done.
        if (blocks.isEmpty() || argb >>> 24 == 0) return;
        RenderSystem.assertOnRenderThread();

        ShaderProgram program = program(show, false);
        if (program == null) return; // already logged - try again after a resource reload

        class_310 minecraft = class_310.method_1551();
        class_276 main = minecraft.method_1522();
        class_6367 ghosts = target(main);

        // One collection is wrapped as a single group; null argbs leaves the blocks untinted, and
        // the tint is applied afterward in composite.
        drawBlocks(minecraft, ghosts, List.of(blocks), null, size(show), toward(show), light);
        composite(main, ghosts, program, argb);
    }

    /**
     * Draws several gathered block sets, each with its own tint. An empty or fully transparent set
     * draws nothing.
     *
     * @param groups the block sets to ghost
     * @param argbs  one tint per set
     * @param show   what it shows through
     * @param light  {@link Light#WORLD} for the world's light, {@link Light#BRIGHT} for the brighter
     *               corner light, otherwise the standard lighting at full brightness
     */
    public static void draw(List<? extends Collection<GhostBlocks.Placed>> groups, int[] argbs, Show show, Light light) {
        RenderSystem.assertOnRenderThread();
        class_310 minecraft = class_310.method_1551();

        boolean visible = false;
        // Reads argbs at every group index, so argbs must hold at least as many entries as groups.
        for (int i = 0; i < groups.size(); i++) visible |= !groups.get(i).isEmpty() && argbs[i] >>> 24 != 0;
        if (!visible) return;

        // When every visible block is a plain solid model lit by the world, the sets are drawn
        // together with their tints baked in; otherwise each set is drawn on its own.
        if (light == Light.WORLD && minecraft.field_1687 != null
                && allSolid(minecraft, minecraft.field_1687, groups, argbs)) {
            ShaderProgram program = program(show, true);
            if (program == null) return; // already logged - try again after a resource reload

            class_276 main = minecraft.method_1522();
            class_6367 ghosts = target(main);
            drawBlocks(minecraft, ghosts, groups, argbs, size(show), toward(show), light);
            // The tints are already in the vertex colors; with -1 every ColorModulator component
            // is 255 / 255 = 1, which leaves them unchanged.
            composite(main, ghosts, program, -1);
            return;
        }

        for (int i = 0; i < groups.size(); i++) draw(groups.get(i), argbs[i], show, light);
    }

    /**
     * Draws gathered blocks as a silhouette filled by the given effect shader.
     *
     * @param texture the texture bound to {@code EffectSampler} ({@code null} binds the ghost target)
     * @param params  effect-defined shader parameters, passed as {@code GhostParams0..3}; missing
     *                values are zero
     */
    public static void drawEffect(Collection<GhostBlocks.Placed> blocks, Show show, Light light,
                                  class_2960 shader, @Nullable class_2960 texture, float[] params) {
        if (blocks.isEmpty()) return;
        RenderSystem.assertOnRenderThread();

        ShaderProgram program = effect(show, shader);
        if (program == null) return; // already logged - try again after a resource reload

        class_310 minecraft = class_310.method_1551();
        class_276 main = minecraft.method_1522();
        class_6367 ghosts = target(main);

        float toward = toward(show);
        drawBlocks(minecraft, ghosts, List.of(blocks), null, size(show), toward, light);
        effectComposite(minecraft, main, ghosts, program, texture, params, toward);
    }

    /** How big each block is drawn, scaled about its center: bigger to overlap ({@link #GROW}),
     * full size, or a hair smaller ({@link #SHRINK}). */
    private static float size(Show show) {
        return show == Show.THROUGH_WALLS ? GROW : show == Show.OVER_BLOCK ? 1F : SHRINK;
    }

    /** How far the blocks are pulled toward the camera - see {@link #TOWARD_CAMERA}. */
    private static float toward(Show show) {
        return show == Show.OVER_BLOCK ? TOWARD_CAMERA : 1F;
    }

    /** Whether every block of the visible sets has a plain model that builds into the solid
     * layer. */
    private static boolean allSolid(class_310 minecraft, class_638 level,
                                    List<? extends Collection<GhostBlocks.Placed>> groups, int[] argbs) {
        long now = class_156.method_658();
        for (int i = 0; i < groups.size(); i++) {
            if (argbs[i] >>> 24 != 0) {
                // This calls lit, so it also builds or refreshes the models that drawBlocks
                // replays right after. It sets drawnAt even when it returns false.
                for (GhostBlocks.Placed block : groups.get(i)) {
                    if (block.state().method_26217() != class_2464.field_11458) {
                        return false;
                    }
                    if (lit(minecraft, level, block, now).type != class_1921.method_23577()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Draws the gathered blocks - tinted by {@code argbs}, untinted when null - into the ghost
     * target. With world light, blocks with a plain model are replayed from their built vertex
     * data; every other block goes through the block renderer. The camera rotation goes on the
     * model-view stack and block positions are given relative to the eye. */
    private static void drawBlocks(class_310 minecraft, class_6367 ghosts,
                                List<? extends Collection<GhostBlocks.Placed>> blocks,
                                int @Nullable [] argbs, float size, float toward, Light lighting) {
        // The ghost target is cleared and bound before either pass, so silhouettes from an earlier
        // draw don't carry over.
        ghosts.method_1230(class_310.field_1703);
        ghosts.method_1235(true);

        class_4184 camera = minecraft.field_1773.method_19418();
        class_243 eye = camera.method_19326();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        // The conjugate reverses the camera rotation, and the camera translation comes from the
        // eye-relative positions. The push here is paired with the pop in finally.
        modelView.mul(new Matrix4f().rotation(camera.method_23767().conjugate(new Quaternionf())));
        RenderSystem.applyModelViewMatrix();
        try {
            class_638 level = lighting == Light.WORLD ? minecraft.field_1687 : null;
            class_4597.class_4598 sources = minecraft.method_22940().method_23000();
            class_4587 stack = new class_4587();
            // Block positions are given relative to the eye, so this scale pulls every ghost
            // toward the camera; with OVER_BLOCK, a block 100 units away is drawn at 99.7.
            stack.method_22905(toward, toward, toward);

            // Without world light nothing is replayed, so every block goes to the block renderer
            // pass. With world light, only blocks that skipped the first pass are drawn there.
            boolean others = level == null; // without world light every block takes the second pass
            if (level != null) {
                long now = class_156.method_658();
                sweep(now);
                brightLights();
                for (int group = 0; group < blocks.size(); group++) {
                    int argb = argbs == null ? -1 : argbs[group];
                    if (argbs != null && argb >>> 24 == 0) continue;

                    for (GhostBlocks.Placed block : blocks.get(group)) {
                        if (block.state().method_26217() != class_2464.field_11458) {
                            others = true;
                            continue;
                        }
                        LitBlock lit = lit(minecraft, level, block, now);
                        // A model that records no vertices has nothing to replay.
                        if (lit.vertices() == 0) continue; // nothing to draw

                        stack.method_22903();
                        // Eye-relative offsets are formed in doubles before any float math, which
                        // keeps the translation small. Translating to the center, scaling, then
                        // shifting back scales each block about its center; with SHRINK, a block
                        // spans 0.001 to 0.999.
                        stack.method_22904(block.pos().method_10263() - eye.field_1352 + 0.5D,
                                block.pos().method_10264() - eye.field_1351 + 0.5D,
                                block.pos().method_10260() - eye.field_1350 + 0.5D);
                        stack.method_22905(size, size, size);
                        stack.method_46416(-0.5F, -0.5F, -0.5F);

                        // Chunk layers keep their own buffer; anything else goes to the
                        // translucent entity buffer.
                        boolean cutout = lit.type == class_1921.method_23577()
                                || lit.type == class_1921.method_23579() || lit.type == class_1921.method_23581();
                        lit.replay(sources.getBuffer(cutout ? lit.type : class_4722.method_24076()),
                                stack.method_23760().method_23761(), argb);
                        stack.method_22909();
                    }
                }
                sources.method_22993();
            }

            if (!others) return; // every block was replayed from its built model
            if (lighting == Light.BRIGHT) brightLights(); else class_308.method_27869();
            for (int group = 0; group < blocks.size(); group++) {
                if (argbs != null && argbs[group] >>> 24 == 0) continue;
                for (GhostBlocks.Placed block : blocks.get(group)) {
                    // These blocks were already handled by the first pass, which replayed them or
                    // skipped them as empty.
                    if (level != null && block.state().method_26217() == class_2464.field_11458) continue;

                    stack.method_22903();
                    // The same placement the replayed blocks get: scaled about the block center.
                    stack.method_22904(block.pos().method_10263() - eye.field_1352 + 0.5D,
                            block.pos().method_10264() - eye.field_1351 + 0.5D,
                            block.pos().method_10260() - eye.field_1350 + 0.5D);
                    stack.method_22905(size, size, size);
                    stack.method_46416(-0.5F, -0.5F, -0.5F);
                    // The world's light at the block with world light, full bright otherwise.
                    int light = level != null ? class_761.method_23794(level, block.pos()) : FULL_BRIGHT;
                    minecraft.method_1541().method_3353(block.state(), stack, sources, light,
                            class_4608.field_21444);
                    stack.method_22909();
                }
            }
            sources.method_22993();
        } finally {
            // Runs even if drawing throws, so the lighting and the rotated model-view stack never
            // leak into later rendering.
            class_308.method_27869();
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** A block's model, recorded as vertex data by tesselating it into this consumer, so it can
     * be replayed under any pose and tint without tesselating again. */
    private static final class LitBlock implements class_4588 {

        /** The state this was built from - {@link #lit} rebuilds when it changes. */
        private class_2680 state;

        /** When this was built - it is rebuilt once {@link #LIT_MILLIS} old. */
        private long builtAt;

        /** When this was last used - {@link #LIT} is swept of models untouched for
         * {@link #FORGET_MILLIS}. */
        private long drawnAt;

        /** The chunk render layer of the state, set by {@link #build}. */
        private class_1921 type = class_1921.method_23577();

        /** Five floats per vertex: {@code x y z u v}. */
        private final FloatArrayList vertices = new FloatArrayList();
        private final IntArrayList colors = new IntArrayList();
        private final IntArrayList lights = new IntArrayList();

        private final Vector4f at = new Vector4f();

        private LitBlock(class_2680 state) {
            this.state = state;
        }

        int vertices() {
            return colors.size();
        }

        /** Tesselates the block's model with the world's light into {@link #vertices}. */
        void build(class_310 minecraft, class_638 level, GhostBlocks.Placed block) {
            vertices.clear();
            colors.clear();
            lights.clear();
            type = class_4696.method_23679(block.state());
            minecraft.method_1541().method_3350().method_3374(
                    level, minecraft.method_1541().method_3349(block.state()), block.state(),
                    block.pos(), new class_4587(), this, true,
                    RANDOM, block.state().method_26190(block.pos()), class_4608.field_21444);
        }

        /** Draws into {@code consumer} under {@code pose}, multiplying each vertex color by
         * {@code argb} unless it is -1. */
        void replay(class_4588 consumer, Matrix4f pose, int argb) {
            // The vertex count comes from colors because every recorded vertex adds exactly one
            // color; vertex i reads floats i * 5 to i * 5 + 4, so vertex 3 reads floats 15 to 19.
            int n = colors.size();
            for (int i = 0; i < n; i++) {
                int p = i * 5;
                pose.transform(at.set(vertices.getFloat(p), vertices.getFloat(p + 1), vertices.getFloat(p + 2), 1F));
                int color = argb == -1 ? colors.getInt(i)
                        : class_5253.class_5254.method_27763(colors.getInt(i), argb);
                // Every vertex gets the same normal of length one, about 0.577 per axis, because
                // recorded normals are dropped; it lies along the same diagonal as the two lights
                // set by brightLights.
                consumer.method_23919(at.x, at.y, at.z, color,
                        vertices.getFloat(p + 3), vertices.getFloat(p + 4),
                        class_4608.field_21444, lights.getInt(i), DIAGONAL, DIAGONAL, DIAGONAL);
            }
        }

        @Override
        public void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
            vertices.add(x);
            vertices.add(y);
            vertices.add(z);
            vertices.add(u);
            vertices.add(v);
            colors.add(color);
            lights.add(light);
        }

        public class_4588 method_22912(float x, float y, float z) {
            // Starts a vertex with neutral values; the calls that follow fill them in.
            method_23919(x, y, z, -1, 0F, 0F, class_4608.field_21444, FULL_BRIGHT, 0F, 1F, 0F);
            return this;
        }

        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            if (!colors.isEmpty()) colors.set(colors.size() - 1,
                    class_5253.class_5254.method_27764(alpha, red, green, blue));
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            // Overwrites the last vertex's u/v pair.
            int p = vertices.size() - 2;
            if (p >= 0) {
                vertices.set(p, u);
                vertices.set(p + 1, v);
            }
            return this;
        }

        public class_4588 method_60796(int u, int v) {
            return this; // overlay isn't recorded
        }

        public class_4588 method_22921(int u, int v) {
            // Packs block light into the low 16 bits and sky light into the high 16; for example
            // 240 and 240 give 240 | 240 << 16 = 15728880, the same value as FULL_BRIGHT. A call
            // before any vertex exists is ignored.
            if (!lights.isEmpty()) lights.set(lights.size() - 1, u & 0xFFFF | v << 16);
            return this;
        }

        public class_4588 method_22914(float x, float y, float z) {
            return this; // normals aren't recorded; replay uses DIAGONAL
        }
    }

    /** This block's built model - from the cache, or (re)built now when the block's state has
     * changed or it has aged past {@link #LIT_MILLIS}. */
    private static LitBlock lit(class_310 minecraft, class_638 level, GhostBlocks.Placed block, long now) {
        LitBlock lit = LIT.computeIfAbsent(block.pos().method_10063(), key -> new LitBlock(block.state()));
        // Updated on every lookup, including cache hits, so a block stays in LIT for as long as it
        // keeps being drawn.
        lit.drawnAt = now;
        // Compares the state by reference. Checking builtAt != 0 makes sure a brand-new entry,
        // created with the same state, is still built once before it is used.
        if (lit.state == block.state() && lit.builtAt != 0L && now - lit.builtAt < LIT_MILLIS) return lit;

        lit.state = block.state();
        lit.builtAt = now;
        lit.build(minecraft, level, block);
        return lit;
    }

    /** Frees the models not used for {@link #FORGET_MILLIS}, at most about once a second. */
    private static void sweep(long now) {
        // lastSwept starts at zero, so the first call always sweeps.
        if (now - lastSwept < 1000L) return;
        lastSwept = now;
        // Uses a strict comparison: a model last drawn at 1000 survives a sweep at 3000 and is
        // dropped by one at 3001.
        LIT.values().removeIf(lit -> now - lit.drawnAt > FORGET_MILLIS);
    }

    /** Composites the silhouettes onto the main target, tinted to the given color. */
    private static void composite(class_276 main, class_6367 ghosts, ShaderProgram program, int argb) {
        class_6367 depth = worldDepth(main);
        depth.method_29329(main);
        main.method_1235(true);
        begin(program, main, ghosts, depth);
        program.setVec4("ColorModulator",
                (argb >> 16 & 0xFF) / 255F, (argb >> 8 & 0xFF) / 255F, (argb & 0xFF) / 255F, (argb >>> 24) / 255F);
        // This composite binds units 0 to 2; effectComposite also uses unit 3.
        end(main, 2);
    }

    private static void effectComposite(class_310 minecraft, class_276 main, class_6367 ghosts,
                                        ShaderProgram program, @Nullable class_2960 texture, float[] params, float toward) {
        class_4184 camera = minecraft.field_1773.method_19418();
        class_243 eye = camera.method_19326();
        // Only the projection and the camera rotation are inverted, with no translation. The
        // shader therefore reconstructs positions relative to the eye, and GhostCamera supplies
        // the eye itself, with the toward factor in w.
        INVERSE.set(RenderSystem.getProjectionMatrix())
                .mul(new Matrix4f().rotation(camera.method_23767().conjugate(new Quaternionf())))
                .invert();

        // Falls back to the ghost color texture when no texture is given.
        int effectTexture = texture != null
                ? minecraft.method_1531().method_4619(texture).method_4624()
                : ghosts.method_30277();
        class_6367 depth = worldDepth(main);
        depth.method_29329(main);
        main.method_1235(true);
        begin(program, main, ghosts, depth);
        RenderSystem.activeTexture(33987); // GL_TEXTURE3
        RenderSystem.bindTexture(effectTexture);
        program.setSampler("EffectSampler", 3);
        program.setVec4("ColorModulator", 1F, 1F, 1F, 1F);
        program.setMatrix("GhostInverseViewProjection", INVERSE);
        program.setVec4("GhostCamera",
                (float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350, toward);
        // Four vec4s carry params 0 to 15; missing values are zero and extras are ignored. Six
        // params give GhostParams1 = (p4, p5, 0, 0).
        for (int i = 0; i < PARAMS.length; i++) {
            program.setVec4(PARAMS[i], param(params, i * 4), param(params, i * 4 + 1),
                    param(params, i * 4 + 2), param(params, i * 4 + 3));
        }
        end(main, 3);
    }

    private static final String[] PARAMS = {"GhostParams0", "GhostParams1", "GhostParams2", "GhostParams3"};

    private static void begin(ShaderProgram program, class_276 main, class_6367 ghosts, class_6367 depth) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth testing and writes stay off while the quad is drawn, so main's depth is left
        // untouched; end turns both back on.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        program.use();
        RenderSystem.activeTexture(33984); // GL_TEXTURE0
        // Unit 0 holds the ghost color, unit 1 the ghost depth, and unit 2 the world depth; the
        // sampler names below must match this order.
        RenderSystem.bindTexture(ghosts.method_30277());
        RenderSystem.activeTexture(33985);
        RenderSystem.bindTexture(ghosts.method_30278());
        RenderSystem.activeTexture(33986);
        RenderSystem.bindTexture(depth.method_30278());
        program.setSampler("GhostSampler", 0);
        program.setSampler("GhostDepthSampler", 1);
        program.setSampler("DepthSampler", 2);
        program.setMatrix("ProjMat", ORTHO.setOrtho(0F, main.field_1482, 0F, main.field_1481, 0.1F, 1000F));
        program.setVec2("OutSize", main.field_1482, main.field_1481);
    }

    private static void end(class_276 main, int lastUnit) {
        class_287 buffer = class_289.method_1348().method_60827(
                class_293.class_5596.field_27382, class_290.field_1592);
        buffer.method_22912(0F, 0F, 500F);
        buffer.method_22912(main.field_1482, 0F, 500F);
        buffer.method_22912(main.field_1482, main.field_1481, 500F);
        buffer.method_22912(0F, main.field_1481, 500F);
        class_286.method_43437(buffer.method_60800());

        // Unbinds every unit the composite used, from the highest unit down, so unit 0 is the
        // active unit afterward.
        for (int unit = lastUnit; unit >= 0; unit--) {
            RenderSystem.activeTexture(33984 + unit);
            RenderSystem.bindTexture(0);
        }
        ShaderProgram.release();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    private static float param(float[] params, int index) {
        return index < params.length ? params[index] : 0F;
    }

    /** Compiles the variant for this mode once; {@code null} if the shader failed to compile. */
    @Nullable
    private static ShaderProgram program(Show show, boolean alpha) {
        // Each mode and alpha pair gets its own key; ordinal 2 with alpha gives 5. Reordering Show
        // changes both these keys and the GHOST_MODE value the shader receives.
        int key = show.ordinal() * 2 + (alpha ? 1 : 0);
        ShaderProgram program = PROGRAMS.get(key);
        if (program != null) return program;
        // One failed compile blocks every variant of the ghost shader until close clears FAILED.
        if (FAILED.contains(FRAGMENT_SHADER.toString())) return null;

        try {
            program = ShaderProgram.compile(
                    class_310.method_1551().method_1478(), VERTEX_SHADER, FRAGMENT_SHADER,
                    List.of("GHOST_MODE " + show.ordinal(), "GHOST_ALPHA " + (alpha ? 1 : 0)),
                    List.of("Position"));
        } catch (IOException e) {
            CoolCatCanvas.LOGGER.error("Couldn't compile the ghost blocks shader", e);
            FAILED.add(FRAGMENT_SHADER.toString());
            return null;
        }
        PROGRAMS.put(key, program);
        return program;
    }

    @Nullable
    private static ShaderProgram effect(Show show, class_2960 shader) {
        // Failures are recorded per shader and mode, so a broken effect doesn't block other
        // effects or the built-in variants.
        String key = shader + "/" + show.name();
        ShaderProgram program = EFFECTS.get(key);
        if (program != null) return program;
        if (FAILED.contains(key)) return null;

        try {
            program = ShaderProgram.compile(
                    class_310.method_1551().method_1478(), VERTEX_SHADER, shader,
                    List.of("GHOST_MODE " + show.ordinal()),
                    List.of("Position"));
        } catch (IOException e) {
            CoolCatCanvas.LOGGER.error("Couldn't compile the ghost effect shader {}", shader, e);
            FAILED.add(key);
            return null;
        }
        EFFECTS.put(key, program);
        return program;
    }

    private static class_6367 target(class_276 main) {
        if (target == null) {
            // Created once and reused, and recreated in place only when main's size changes. It
            // starts cleared to fully transparent.
            target = new class_6367(main.field_1482, main.field_1481, true, class_310.field_1703);
            target.method_1236(0F, 0F, 0F, 0F);
        } else if (target.field_1482 != main.field_1482 || target.field_1481 != main.field_1481) {
            target.method_1234(main.field_1482, main.field_1481, class_310.field_1703);
        }
        return target;
    }

    private static class_6367 worldDepth(class_276 main) {
        if (worldDepth == null) {
            // Kept at main's size so the world depth lines up pixel for pixel with the ghost
            // target.
            worldDepth = new class_6367(main.field_1482, main.field_1481, true, class_310.field_1703);
        } else if (worldDepth.field_1482 != main.field_1482 || worldDepth.field_1481 != main.field_1481) {
            worldDepth.method_1234(main.field_1482, main.field_1481, class_310.field_1703);
        }
        return worldDepth;
    }

    /** Sets the two shader lights along opposite cube corners, each component
     * {@link #LIGHT_STRENGTH} divided by the square root of three. */
    private static void brightLights() {
        // About 5.77 per axis, which makes each light vector 10 long.
        float strength = LIGHT_STRENGTH / (float) Math.sqrt(3D);
        RenderSystem.setShaderLights(
                new Vector3f(strength, strength, strength),
                new Vector3f(-strength, -strength, -strength));
    }
}
