/*
 * Runs a client-side effects system in which particles live in parallel arrays that the
 * end-of-tick callback ages, moves and culls, while beams and flashes sit in a shape list that
 * fades over a fixed number of ticks. Each render call gathers particles, shapes and the output of
 * registered renderers into batches keyed by material and layer. It then plans draw runs for each
 * layer order and issues one draw per run with the matching shader and blend state. The batches,
 * USED, RUNS and the sort arrays are shared scratch state that render fills and always empties in
 * its finally block. A failed frame records an error that stops drawing until reload is called.
 */
package net.lannetra.coolcatcanvas.internal.client.vfx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lannetra.coolcatcanvas.api.client.vfx.Curve;
import net.lannetra.coolcatcanvas.api.client.vfx.ParticleSpec;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxBlend;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxDraw;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxEffect;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxFrame;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxLayer;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxMaterial;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxRenderer;
import net.lannetra.coolcatcanvas.api.vfx.VfxParams;
import net.lannetra.coolcatcanvas.internal.client.GameClock;
import net.lannetra.coolcatcanvas.internal.client.effect.ShaderProgram;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.lannetra.coolcatcore.api.event.v2.client.ClientPlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientTickEvents;
import net.minecraft.class_1060;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5253;
import net.minecraft.class_5819;
import net.minecraft.class_6367;
import net.minecraft.class_638;
import net.minecraft.class_9779;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * All state is static and the class has no instances; until init runs, nothing ticks, so particles
 * are never aged or removed.
 */
public final class VfxManager {
    /** Near clip distance passed to the shader. */
    private static final float NEAR_PLANE = 0.05f;
    /**
     * Shader id used as the vertex stage of every program, and as the fragment stage when a
     * material names none.
     */
    private static final class_2960 SHADER = CoolCatCanvas.rl("vfx/quad");

    /**
     * Insertion order is kept, so renderers run in the order they were registered; registering an
     * existing id again replaces the renderer in its old position.
     */
    private static final Map<class_2960, VfxRenderer> RENDERERS = new LinkedHashMap<>();
    private static final Map<class_2960, VfxEffect> EFFECTS = new HashMap<>();
    private static final List<Shape> SHAPES = new ArrayList<>();
    private static final class_5819 RANDOM = class_5819.method_43047();

    // Structure of arrays
    private static final int MAX = 16384;
    /**
     * Index i in every array below describes one particle; only indices below count are live, and
     * remove keeps them packed from zero.
     */
    private static final ParticleSpec[] spec = new ParticleSpec[MAX];
    private static final double[] px = new double[MAX];
    private static final double[] py = new double[MAX];
    private static final double[] pz = new double[MAX];
    /**
     * Positions at the start of the current tick, blended toward px/py/pz with the partial tick
     * when drawing.
     */
    private static final double[] ox = new double[MAX], oy = new double[MAX], oz = new double[MAX];
    private static final float[] vx = new float[MAX];
    private static final float[] vy = new float[MAX];
    private static final float[] vz = new float[MAX];
    private static final float[] roll = new float[MAX], oldRoll = new float[MAX];
    /**
     * Plus or minus one, chosen at spawn, so the same spin curve turns particles either way.
     */
    private static final float[] spinSign = new float[MAX];
    private static final int[] age = new int[MAX];
    private static final int[] lifetime = new int[MAX];
    private static int count;

    /**
     * Cached start and end HSV per spec, keyed by identity, so specs that are equal but are
     * distinct objects each get their own entry.
     */
    private static final Map<ParticleSpec, float[]> HSV = new IdentityHashMap<>();

    private static final VfxCamera CAMERA = new VfxCamera();
    private static final Map<BatchKey, VfxBatch> BATCHES = new HashMap<>();
    /**
     * Batches touched this frame in first-use order; batch() adds a batch here only while its used
     * flag is false.
     */
    private static final List<VfxBatch> USED = new ArrayList<>();
    private static final List<Run> RUNS = new ArrayList<>();

    /**
     * Scratch for planSorted, grown by doubling and reused across frames; order holds the quad
     * indices that sorted runs read.
     */
    private static long[] sortKeys = new long[256];
    private static VfxBatch[] sortBatches = new VfxBatch[256];
    private static int[] sortQuads = new int[256];
    private static int[] order = new int[256];

    private static final Map<class_2960, ShaderProgram> PROGRAMS = new HashMap<>();

    private static final FrameImpl FRAME = new FrameImpl();
    /**
     * Created on first draw and kept across frames; it is resized whenever the main target's size
     * changes.
     */
    private static @Nullable class_6367 worldDepth;

    /**
     * Non-null after a failed frame; render does nothing until reload clears it.
     */
    private static @Nullable String error;

    private VfxManager() {
    }

    public static void init() {
        ClientTickEvents.END.register(VfxManager::tick);
        // Leaving drops all particles and shapes so none carry over into the next world.
        ClientPlayerEvents.LEAVE.register(player -> {
            clearParticles();
            SHAPES.clear();
        });
    }

    public static void register(class_2960 id, VfxRenderer renderer) {
        RENDERERS.put(id, renderer);
    }

    public static void unregister(class_2960 id) {
        RENDERERS.remove(id);
    }

    public static void registerEffect(class_2960 id, VfxEffect effect) {
        EFFECTS.put(id, effect);
    }

    public static void unregisterEffect(class_2960 id) {
        EFFECTS.remove(id);
    }

    /**
     * Returns false when the id is unknown or there is no level; an effect that throws is logged
     * and still counts as played.
     */
    public static boolean playEffect(class_2960 id, VfxParams params) {
        var effect = EFFECTS.get(id);
        var level = class_310.method_1551().field_1687;
        if (effect == null || level == null) {
            if (effect == null) CoolCatCanvas.LOGGER.debug("Asked to play unknown world effect {}", id);
            return false;
        }
        try {
            effect.play(level, params);
        } catch (RuntimeException e) {
            CoolCatCanvas.LOGGER.error("World effect {} failed", id, e);
        }
        return true;
    }

    public static void spawn(ParticleSpec particle, double x, double y, double z, double velocityX, double velocityY,
            double velocityZ) {
        // Spawns past capacity or without a level are ignored. The previous position starts equal
        // to the current one, so the first frame shows no motion between ticks. Lifetime is
        // uniform from minLifetime to maxLifetime inclusive: with 10 and 20 the bound passed is
        // 11.
        if (count >= MAX || class_310.method_1551().field_1687 == null) return;
        var i = count++;
        spec[i] = particle;
        ox[i] = px[i] = x;
        oy[i] = py[i] = y;
        oz[i] = pz[i] = z;
        vx[i] = (float) velocityX;
        vy[i] = (float) velocityY;
        vz[i] = (float) velocityZ;
        // When the spec asks for it, the random value is scaled by 2π for a starting roll within
        // one full turn; oldRoll matches so the first frame shows no rotation.
        roll[i] = oldRoll[i] = particle.randomRoll() ? RANDOM.method_43057() * 6.2831855f : 0f;
        spinSign[i] = RANDOM.method_43056() ? 1f : -1f;
        age[i] = 0;
        lifetime[i] = particle.minLifetime() + RANDOM.method_43048(particle.maxLifetime() - particle.minLifetime() + 1);
    }

    public static int particleCount() {
        return count;
    }

    public static void clearParticles() {
        // Only live slots can hold specs, because remove nulls the slot it vacates.
        Arrays.fill(spec, 0, count, null);
        count = 0;
    }

    private static void tick(class_310 minecraft) {
        if (minecraft.field_1687 == null) {
            if (count > 0) clearParticles();
            SHAPES.clear();
            return;
        }
        // While method_1493 returns true, nothing ages, moves or fades.
        if (minecraft.method_1493()) return;
        for (var i = 0; i < count; i++) {
            // Age is incremented first, so a particle with lifetime 1 is removed on its first
            // tick. After a removal the former last particle sits at i and has not been stepped
            // this tick, so i is visited again.
            if (++age[i] >= lifetime[i]) {
                remove(i);
                i--;
                continue;
            }
            var particle = spec[i];
            // Keep the pre-step position for interpolation before velocity changes it.
            ox[i] = px[i];
            oy[i] = py[i];
            oz[i] = pz[i];
            // Gravity is applied before drag, then the dragged velocity moves the particle: a
            // resting particle with gravity 0.04 and drag 0.98 has vy = -0.04 * 0.98 = -0.0392
            // after one tick.
            vy[i] -= particle.gravity();
            var drag = particle.drag();
            vx[i] *= drag;
            vy[i] *= drag;
            vz[i] *= drag;
            px[i] += vx[i];
            py[i] += vy[i];
            pz[i] += vz[i];
            oldRoll[i] = roll[i];
            // Spin is sampled at the fraction of life used and signed by the particle's direction.
            roll[i] += particle.spin().at((float) age[i] / lifetime[i]) * spinSign[i];
        }
        // Shapes age in step with particles and are dropped once age reaches their tick count.
        SHAPES.removeIf(shape -> ++shape.age >= shape.ticks);
    }

    /**
     * Moves the last particle into slot i, which takes constant time but changes particle order;
     * the vacated last slot's spec is cleared.
     */
    private static void remove(int i) {
        var last = --count;
        spec[i] = spec[last];
        px[i] = px[last];
        py[i] = py[last];
        pz[i] = pz[last];
        ox[i] = ox[last];
        oy[i] = oy[last];
        oz[i] = oz[last];
        vx[i] = vx[last];
        vy[i] = vy[last];
        vz[i] = vz[last];
        roll[i] = roll[last];
        oldRoll[i] = oldRoll[last];
        spinSign[i] = spinSign[last];
        age[i] = age[last];
        lifetime[i] = lifetime[last];
        spec[last] = null;
    }

    /**
     * Add a beam that fades out over {@code ticks}.
     */
    public static void addBeam(VfxMaterial material, class_243 from, class_243 to, float width, int argb, int ticks) {
        if (class_310.method_1551().field_1687 == null) return;
        // Width is stored as a constant curve, and gatherShapes reads only its start value for
        // beams. Tick counts below one become one.
        SHAPES.add(new Shape(material, from, to, Curve.constant(width), argb, Math.max(1, ticks), Kind.BEAM));
    }

    /** A shape sized along {@code size} that fades out over {@code ticks}. */
    public static void addFlash(VfxMaterial material, class_243 position, Curve size, int argb, int ticks,
            boolean onGround) {
        if (class_310.method_1551().field_1687 == null) return;
        SHAPES.add(new Shape(material, position, position, size, argb, Math.max(1, ticks),
                onGround ? Kind.GROUND : Kind.FLASH));
    }

    /**
     * BEAM spans from and to; FLASH is drawn as a billboard and GROUND with flat, both at from.
     */
    private enum Kind {BEAM, FLASH, GROUND}

    private static final class Shape {
        final VfxMaterial material;
        final class_243 from, to;
        final Curve size;
        final int argb;
        final int ticks;
        final Kind kind;
        /**
         * Incremented by tick; compared with ticks both for the fade and for removal.
         */
        int age;

        Shape(VfxMaterial material, class_243 from, class_243 to, Curve size, int argb, int ticks, Kind kind) {
            this.material = material;
            this.from = from;
            this.to = to;
            this.size = size;
            this.argb = argb;
            this.ticks = ticks;
            this.kind = kind;
        }
    }

    /**
     * The camera's view matrix for this frame.
     */
    public static void levelView(Matrix4fc view) {
        CAMERA.levelView(view);
    }

    public static void levelProjection(Matrix4fc projection) {
        // Copied into the camera and sent as ProjMat to every run in draw.
        CAMERA.projection.set(projection);
    }

    public static void render(class_9779 deltaTracker) {
        var minecraft = class_310.method_1551();
        var level = minecraft.field_1687;
        // Skips the frame after a failure, when there is no level, or when no particles, shapes or
        // renderers could add geometry.
        if (error != null || level == null || count == 0 && SHAPES.isEmpty() && RENDERERS.isEmpty()) return;
        RenderSystem.assertOnRenderThread();
        try {
            var partialTick = deltaTracker.method_60637(false);
            // The camera must be set before gathering, because the rel* calls and the batches
            // measure positions against it.
            CAMERA.set(minecraft.field_1773.method_19418(), minecraft.field_1773.method_32796());

            FRAME.level = level;
            FRAME.partialTick = partialTick;
            // Wrapped at one hour so the float handed to shaders stays below 3600 and keeps
            // sub-millisecond precision.
            FRAME.time = (float) (GameClock.seconds() % 3600);
            gatherParticles(partialTick);
            gatherShapes(partialTick);
            for (var renderer : RENDERERS.entrySet()) {
                try {
                    renderer.getValue().render(FRAME);
                } catch (RuntimeException e) {
                    CoolCatCanvas.LOGGER.error("World effect renderer {} failed and was removed", renderer.getKey(), e);
                    // Removing an entry while iterating the map would break the next iteration
                    // step, so the loop stops; renderers after the failed one skip only this
                    // frame.
                    RENDERERS.remove(renderer.getKey());
                    break;
                }
            }
            draw(minecraft);
        } catch (RuntimeException e) {
            fail("Failed to draw world effects", e);
        } finally {
            // Runs even after a failure, so the next frame starts with empty batches and no runs;
            // clearing level stops a retained frame from exposing a stale level.
            for (var batch : USED) batch.clear();
            USED.clear();
            RUNS.clear();
            FRAME.level = null;
        }
    }

    private static VfxBatch batch(VfxMaterial material) {
        return batch(material, VfxLayer.DEFAULT);
    }

    private static VfxBatch batch(VfxMaterial material, VfxLayer layer) {
        // A record key gives each material and layer pair a single batch that lives for the
        // session.
        var batch = BATCHES.computeIfAbsent(new BatchKey(material, layer), key -> new VfxBatch(key.material, key.layer, CAMERA));
        if (!batch.used) {
            batch.used = true;
            USED.add(batch);
        }
        return batch;
    }

    private static void gatherParticles(float partialTick) {
        // The batch is looked up again only when the spec changes, which saves map lookups across
        // stretches of particles that share a spec.
        VfxBatch batch = null;
        ParticleSpec batchSpec = null;
        for (var i = 0; i < count; i++) {
            var particle = spec[i];
            // Progress includes the partial tick and is capped at 1.
            var progress = Math.min(1f, (age[i] + partialTick) / lifetime[i]);
            var size = particle.size().at(progress);
            var opacity = class_3532.method_15363(particle.opacity().at(progress), 0f, 1f);
            // Invisible particles are skipped before any color work.
            if (size <= 0f || opacity <= 0.003f) continue;
            if (particle != batchSpec) {
                batchSpec = particle;
                batch = batch(particle.material());
            }
            var color = class_5253.class_5254.method_58144(Math.round(opacity * 255f), color(particle, progress));
            var x = CAMERA.relX(class_3532.method_16436(partialTick, ox[i], px[i]));
            var y = CAMERA.relY(class_3532.method_16436(partialTick, oy[i], py[i]));
            var z = CAMERA.relZ(class_3532.method_16436(partialTick, oz[i], pz[i]));
            // Sparks become a beam trailing back along velocity times stretch, twice the size
            // wide; a trail shorter than 0.001 falls back to a billboard.
            if (particle.shape() == ParticleSpec.Shape.SPARK) {
                var stretch = particle.stretch();
                var tx = vx[i] * stretch;
                var ty = vy[i] * stretch;
                var tz = vz[i] * stretch;
                if (tx * tx + ty * ty + tz * tz > 1e-6f) {
                    batch.beamRelative(x - tx, y - ty, z - tz, x, y, z, size * 2f, color, color);
                    continue;
                }
            }
            // Roll is blended between the previous and current tick like the position.
            batch.billboardRelative(x, y, z, size, class_3532.method_16439(partialTick, oldRoll[i], roll[i]), color);
        }
    }

    private static int color(ParticleSpec particle, float progress) {
        // Equal colors skip HSV entirely. Otherwise hue, saturation and value are blended with the
        // eased progress, the hue's fractional part wraps values past 1, and the alpha bits are
        // cleared so the caller can add opacity.
        if (particle.startColor() == particle.endColor()) return particle.startColor();
        var hsv = HSV.computeIfAbsent(particle, p -> {
            var values = new float[6];
            toHsv(p.startColor(), values, 0);
            toHsv(p.endColor(), values, 3);
            // A near-gray end has no meaningful hue, so it takes the other end's hue and only
            // saturation and value change.
            if (values[1] < 1e-3f) values[0] = values[3];
            if (values[4] < 1e-3f) values[3] = values[0];
            // One hue is shifted by a full turn so interpolation takes the short way round: from
            // 0.9 to 0.1 the end becomes 1.1, and halfway the hue is 1.0, which wraps to 0.
            if (values[3] - values[0] > 0.5f) values[0] += 1f;
            else if (values[0] - values[3] > 0.5f) values[3] += 1f;
            return values;
        });
        var t = particle.colorEasing().applyClamped(progress);
        var hue = class_3532.method_16439(t, hsv[0], hsv[3]);
        return class_3532.method_15369(hue - class_3532.method_15375(hue), class_3532.method_16439(t, hsv[1], hsv[4]),
                class_3532.method_16439(t, hsv[2], hsv[5])) & 0x00ffffff;
    }

    /**
     * Writes hue, saturation and value, each from 0 to 1, at out[at..at+2]. For 0xFF8000, r=1,
     * g≈0.502, b=0, so hue = 0.502 / 6 ≈ 0.084, saturation 1 and value 1.
     */
    private static void toHsv(int rgb, float[] out, int at) {
        var r = (rgb >> 16 & 255) / 255f;
        var g = (rgb >> 8 & 255) / 255f;
        var b = (rgb & 255) / 255f;
        var max = Math.max(r, Math.max(g, b));
        var min = Math.min(r, Math.min(g, b));
        var delta = max - min;
        var hue = 0f;
        // Grays have zero delta and keep hue 0.
        if (delta > 1e-6f) {
            hue = max == r ? ((g - b) / delta) % 6f
                    : max == g ? (b - r) / delta + 2f
                    : (r - g) / delta + 4f;
            hue /= 6f;
            // The red branch can give a negative remainder: magenta yields (0 - 1) / 6 ≈ -0.167,
            // lifted here to 0.833.
            if (hue < 0f) hue += 1f;
        }
        out[at] = hue;
        // Black gets zero saturation instead of a division by zero.
        out[at + 1] = max <= 0f ? 0f : delta / max;
        out[at + 2] = max;
    }

    private static void gatherShapes(float partialTick) {
        for (var shape : SHAPES) {
            var progress = Math.min(1f, (shape.age + partialTick) / shape.ticks);
            // The fade drops slowly at first: at half progress it is 0.75, so an alpha of 200
            // becomes 150.
            var fade = 1f - progress * progress;
            var color = class_5253.class_5254.method_58144(
                    Math.round(class_5253.class_5254.method_27762(shape.argb) * fade), shape.argb);
            var batch = batch(shape.material);
            switch (shape.kind) {
                // Beams narrow to 40 percent of their start width by the end.
                case BEAM -> batch.beam(shape.from, shape.to, shape.size.start() * (1f - progress * 0.6f), color);
                case FLASH -> batch.billboard(shape.from.field_1352, shape.from.field_1351, shape.from.field_1350,
                        shape.size.at(progress), 0f, color);
                case GROUND -> batch.flat(shape.from.field_1352, shape.from.field_1351, shape.from.field_1350,
                        shape.size.at(progress), 0f, color);
            }
        }
    }

    private static void draw(class_310 minecraft) {
        // List.sort is stable, so batches with equal layer order keep their first-use order.
        USED.sort(Comparator.comparingInt(batch -> batch.layer.order()));
        for (var start = 0; start < USED.size(); ) {
            var order = USED.get(start).layer.order();
            var end = start;
            var sorted = false;
            while (end < USED.size() && USED.get(end).layer.order() == order) sorted |= USED.get(end++).layer.sorted();
            // Non-additive batches are either depth-sorted together or drawn whole. Additive
            // batches always follow in order, since summed light gives the same result in any
            // order.
            if (sorted) planSorted(start, end);
            else planInOrder(start, end, false);
            planInOrder(start, end, true);
            start = end;
        }
        if (RUNS.isEmpty()) return;

        // Resolve every program before any GL state changes, so a shader that fails to compile
        // throws before the state is touched.
        var programs = new ShaderProgram[RUNS.size()];
        for (var i = 0; i < programs.length; i++) programs[i] = program(RUNS.get(i).batch.material);

        class_276 target = minecraft.method_1522();
        // Depth test and depth writes stay off for every run; the shader receives the depth copy
        // through DepthSampler and near, far and softness through VfxDepth.
        var depth = worldDepth(target);
        depth.method_29329(target);
        target.method_1235(false);
        class_1060 textureManager = minecraft.method_1531();
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        try {
            // The depth copy sits on unit 1, the material texture on unit 0.
            RenderSystem.activeTexture(GL13.GL_TEXTURE1);
            RenderSystem.bindTexture(depth.method_30278());
            for (var i = 0; i < programs.length; i++) {
                var run = RUNS.get(i);
                var batch = run.batch;
                var material = batch.material;
                var shader = programs[i];
                // Uniforms are set again for each run because consecutive runs may use different
                // programs.
                shader.use();
                shader.setMatrix("ProjMat", CAMERA.projection);
                shader.setMatrix("VfxViewMat", CAMERA.view);
                shader.setVec4("VfxDepth", NEAR_PLANE, CAMERA.far, material.softness(),
                        material.blend().luminanceAlpha() ? 1f : 0f);
                shader.setVec4("VfxTime", FRAME.time, 0f, 0f, 0f);
                shader.setSampler("Sampler0", 0);
                shader.setSampler("DepthSampler", 1);
                // All three modes use ZERO and ONE for alpha, so the destination's alpha is left
                // as it was.
                if (material.blend() == VfxBlend.ADDITIVE)
                    RenderSystem.blendFuncSeparate(GlStateManager.class_4535.SRC_ALPHA,
                            GlStateManager.class_4534.ONE, GlStateManager.class_4535.ZERO, GlStateManager.class_4534.ONE);
                else if (material.blend() == VfxBlend.MULTIPLY)
                    RenderSystem.blendFuncSeparate(GlStateManager.class_4535.DST_COLOR,
                            GlStateManager.class_4534.ZERO, GlStateManager.class_4535.ZERO, GlStateManager.class_4534.ONE);
                else
                    RenderSystem.blendFuncSeparate(GlStateManager.class_4535.SRC_ALPHA,
                            GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA, GlStateManager.class_4535.ZERO, GlStateManager.class_4534.ONE);
                RenderSystem.activeTexture(GL13.GL_TEXTURE0);
                RenderSystem.bindTexture(textureManager.method_4619(material.texture()).method_4624());
                // The bound texture owns its filter state, so set it for this draw and restore it after.
                var minFilter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER);
                var magFilter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER);
                var filter = material.smooth() ? GL11.GL_LINEAR : GL11.GL_NEAREST;
                RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
                RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
                // Each run builds and draws its own buffer with the texture and blend state it has
                // just set.
                class_287 buffer = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1575);
                run.emit(buffer);
                class_286.method_43437(buffer.method_60800());
                RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, minFilter);
                RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, magFilter);
            }
        } finally {
            // Units are unbound from 1 down to 0 so unit 0 ends active, and the shared state
            // returns to defaults even if a draw threw.
            for (var unit = 1; unit >= 0; unit--) {
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
                RenderSystem.bindTexture(0);
            }
            ShaderProgram.release();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    private static ShaderProgram program(VfxMaterial material) {
        // Programs are cached per fragment id. A compile failure becomes an IllegalStateException,
        // which render catches and passes to fail, so effects stay off until reload.
        var fragment = material.shader() == null ? SHADER : material.shader();
        var cached = PROGRAMS.get(fragment);
        if (cached != null) return cached;
        ShaderProgram program;
        try {
            // The vertex stage is always SHADER; a material swaps only the fragment stage.
            program = ShaderProgram.compile(class_310.method_1551().method_1478(), SHADER, fragment,
                    List.of(), List.of("Position", "UV0", "Color"));
        } catch (IOException e) {
            throw new IllegalStateException("The world effects shader " + fragment + " failed to compile or link: " + e.getMessage(), e);
        }
        PROGRAMS.put(fragment, program);
        return program;
    }

    private static class_6367 worldDepth(class_276 target) {
        // Reused across frames and reallocated only when its size fields differ from the target's.
        if (worldDepth == null) {
            worldDepth = new class_6367(target.field_1482, target.field_1481, true, class_310.field_1703);
        } else if (worldDepth.field_1482 != target.field_1482 || worldDepth.field_1481 != target.field_1481) {
            worldDepth.method_1234(target.field_1482, target.field_1481, class_310.field_1703);
        }
        return worldDepth;
    }

    private static void fail(String message, RuntimeException e) {
        error = message + ": " + e.getMessage();
        CoolCatCanvas.LOGGER.error("{}; world effects are off until resources reload", message, e);
    }

    public static void reload() {
        // Closing the cached programs forces recompilation on next use, and clearing error lets
        // render draw again.
        PROGRAMS.values().forEach(ShaderProgram::close);
        PROGRAMS.clear();
        error = null;
    }

    public static void close() {
        reload();
        // Also frees the depth copy; the next draw creates it again.
        if (worldDepth != null) {
            worldDepth.method_1238();
            worldDepth = null;
        }
    }

    /**
     * Record equality is built from both components, so each material and layer pair maps to one
     * batch.
     */
    private record BatchKey(VfxMaterial material, VfxLayer layer) {
    }

    /**
     * One material drawn over a span of its batch's quads. {@code start} indexes {@link #order},
     * which holds the quad order for sorted batches; in order runs set it negative and read the
     * whole batch in index order.
     */
    private static final class Run {
        final VfxBatch batch;
        final int start;
        int count;

        Run(VfxBatch batch, int start, int count) {
            this.batch = batch;
            this.start = start;
            this.count = count;
        }

        void emit(class_287 buffer) {
            if (start < 0) {
                batch.emit(buffer);
                return;
            }
            // A sorted run reads quad indices from order[start] up to order[start + count - 1].
            for (var k = start; k < start + count; k++) batch.emit(buffer, order[k]);
        }
    }

    /** Adds a whole-batch run for each non-empty batch whose additive blending matches {@code additive}. */
    private static void planInOrder(int start, int end, boolean additive) {
        for (var i = start; i < end; i++) {
            var batch = USED.get(i);
            // Equality and inequality share precedence and bind left to right, so this compares
            // whether the batch is additive against the additive flag.
            if (batch.quads() <= 0 || batch.material.blend() == VfxBlend.ADDITIVE != additive) continue;
            RUNS.add(new Run(batch, -1, batch.quads()));
        }
    }

    /** Orders every non-additive quad of the span back to front, farthest first. */
    private static void planSorted(int start, int end) {
        // This local count shadows the particle count and counts sort entries instead.
        var count = 0;
        for (var i = start; i < end; i++) {
            var batch = USED.get(i);
            if (batch.material.blend() == VfxBlend.ADDITIVE) continue;
            for (var quad = 0; quad < batch.quads(); quad++) {
                if (count == sortKeys.length) {
                    sortKeys = Arrays.copyOf(sortKeys, count * 2);
                    sortBatches = Arrays.copyOf(sortBatches, count * 2);
                    sortQuads = Arrays.copyOf(sortQuads, count * 2);
                }
                // Distance in the high bits, the entry's index in the low bits.
                sortKeys[count] = (long) Float.floatToRawIntBits(batch.distanceSquared(quad)) << 32 | count;
                sortBatches[count] = batch;
                sortQuads[count] = quad;
                count++;
            }
        }
        Arrays.sort(sortKeys, 0, count);
        // Earlier sorted layers of this frame keep their span of order.
        var base = 0;
        // Sorted runs from earlier layer groups already occupy order up to base, so this group's
        // span starts after them.
        for (var existing : RUNS) if (existing.start >= 0) base = Math.max(base, existing.start + existing.count);
        if (order.length < base + count) order = Arrays.copyOf(order, Math.max(base + count, order.length * 2));
        Run run = null;
        // Walking the keys from the end gives farthest first; consecutive quads from one batch
        // extend the current run, so a batch interleaved with others splits into several runs.
        for (int k = count - 1, at = base; k >= 0; k--, at++) {
            var index = (int) sortKeys[k];
            var batch = sortBatches[index];
            order[at] = sortQuads[index];
            if (run != null && run.batch == batch) {
                run.count++;
            } else {
                run = new Run(batch, at, 1);
                RUNS.add(run);
            }
        }
        // Drops batch references so the scratch array holds none between frames.
        Arrays.fill(sortBatches, 0, count, null);
    }

    private static final class FrameImpl implements VfxFrame {
        @Nullable
        class_638 level;
        float partialTick;
        float time;

        @Override
        public class_638 level() {
            return level;
        }

        @Override
        public float partialTick() {
            return partialTick;
        }

        @Override
        public float time() {
            return time;
        }

        @Override
        public class_243 cameraPosition() {
            // Builds a new vector from the camera fields on each call.
            return new class_243(CAMERA.x, CAMERA.y, CAMERA.z);
        }

        @Override
        public VfxDraw draw(VfxMaterial material, VfxLayer layer) {
            // Renderers draw into the same shared batches as particles and shapes, so their quads
            // take part in the same layer planning and sorting.
            return batch(material, layer);
        }
    }
}
