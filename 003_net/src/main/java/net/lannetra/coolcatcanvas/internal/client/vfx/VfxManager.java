/*
 * Simulates and draws client-side world effects: pooled particles advanced once per client tick,
 * short-lived beam and flash shapes, and registered renderers called each frame. Particles live in
 * parallel arrays kept dense by swapping the last live entry into a freed slot. Each frame, render
 * sets the camera and then fills per-material, per-layer batches from particles, shapes and
 * renderers. draw orders those batches into runs and issues one draw per run with a program chosen
 * per fragment shader. A runtime failure stores an error that blocks drawing until reload clears
 * it, and the per-frame batch and run state is reset in render's finally block.
 */
package net.lannetra.coolcatcanvas.internal.client.vfx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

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
import net.lannetra.coolcatcanvas.internal.client.render.CanvasProgram;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.lannetra.coolcatcore.api.event.v2.client.ClientPlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Client side world effects: pooled particles kept in parallel arrays, short lived beam and flash shapes,
 * and registered renderers, all gathered into batches by material and layer and drawn with a shader that
 * samples a copy of the world depth.
 */
public final class VfxManager {
    /**
     * Near distance handed to the shader as the first component of VfxDepth, next to the camera's
     * far distance.
     */
    private static final float NEAR_PLANE = 0.05F;
    /**
     * Default program id, used as the vertex shader for every program and as the fragment shader
     * when a material names none.
     */
    private static final ResourceLocation SHADER = CoolCatCanvas.rl("vfx/quad");
    private static final List<String> ATTRIBUTES = List.of("Position", "UV0", "Color");

    /* Renderers persist until unregistered; effects are played on demand; shapes live for a few ticks */
    private static final Map<ResourceLocation, VfxRenderer> RENDERERS = new LinkedHashMap<>();
    /**
     * Effects are keyed by id, and registering an id that is already present replaces the earlier
     * effect.
     */
    private static final Map<ResourceLocation, VfxEffect> EFFECTS = new HashMap<>();
    private static final List<Shape> SHAPES = new ArrayList<>();
    /**
     * Random source for spawn-time roll, spin direction and lifetime, and for nothing else here.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /* particle state as parallel arrays, indexed by particle, with the live ones packed at the front */
    private static final int MAX = 16_384;
    /**
     * Only indices below count hold live particles, and every array here shares that indexing.
     */
    private static final ParticleSpec[] spec = new ParticleSpec[MAX];
    private static final double[] px = new double[MAX];
    private static final double[] py = new double[MAX];
    private static final double[] pz = new double[MAX];
    private static final double[] ox = new double[MAX];
    private static final double[] oy = new double[MAX];
    private static final double[] oz = new double[MAX];
    private static final float[] vx = new float[MAX];
    private static final float[] vy = new float[MAX];
    private static final float[] vz = new float[MAX];
    private static final float[] roll = new float[MAX];
    private static final float[] oldRoll = new float[MAX];
    private static final float[] spinSign = new float[MAX];
    /**
     * age counts ticks since spawn, and a particle is removed on the tick age reaches lifetime.
     */
    private static final int[] age = new int[MAX];
    private static final int[] lifetime = new int[MAX];
    /**
     * Number of live particles, never above MAX; spawn drops new particles once it reaches MAX.
     */
    private static int count;

    /**
     * Cached HSV endpoints per spec instance, compared by identity, filled the first time a
     * two-color spec is drawn and kept afterwards.
     */
    private static final Map<ParticleSpec, float[]> HSV = new IdentityHashMap<>();
    private static final VfxCamera CAMERA = new VfxCamera();

    /**
     * Batches persist across frames, one per material and layer pair, and are cleared after use
     * rather than discarded.
     */
    private static final Map<BatchKey, VfxBatch> BATCHES = new HashMap<>();
    /**
     * Batches touched this frame; the batch's used flag keeps any batch from being listed twice.
     */
    private static final List<VfxBatch> USED = new ArrayList<>();

    /* The draws planned for this frame: unsorted runs cover a whole batch, sorted runs read their quads
     * from the shared order array */
    private static final List<Run> RUNS = new ArrayList<>();

    /**
     * Scratch for planSorted, doubled in length whenever a frame needs more sortable quads than it
     * can hold.
     */
    private static long[] sortKeys = new long[256];
    private static VfxBatch[] sortBatches = new VfxBatch[256];
    private static int[] sortQuads = new int[256];
    /**
     * Quad indices for sorted runs, written from orderEnd onward and reset to empty at the end of
     * each render.
     */
    private static int[] order = new int[256];
    private static int orderEnd;

    /* One program per fragment shader, compiled on first use */
    private static final Map<ResourceLocation, CanvasProgram> PROGRAMS = new HashMap<>();
    /**
     * Reused frame view handed to renderers; render fills it before they run and clears its level
     * afterwards.
     */
    private static final FrameImpl FRAME = new FrameImpl();

    @Nullable
    private static TextureTarget worldDepth;

    @Nullable
    private static String error;

    private VfxManager() {}

    /**
     * Must run once so that particles and shapes advance on each client tick and are dropped when
     * the player leaves.
     */
    public static void init() {
        ClientTickEvents.END.register(VfxManager::tick);
        ClientPlayerEvents.LEAVE.register(player -> {
            clearParticles();
            SHAPES.clear();
        });
    }

    /**
     * Because RENDERERS is a LinkedHashMap, renderers run in registration order, and
     * re-registering an id keeps its old position.
     */
    public static void register(ResourceLocation id, VfxRenderer renderer) {
        RENDERERS.put(id, renderer);
    }

    public static void unregister(ResourceLocation id) {
        RENDERERS.remove(id);
    }

    public static void registerEffect(ResourceLocation id, VfxEffect effect) {
        EFFECTS.put(id, effect);
    }

    public static void unregisterEffect(ResourceLocation id) {
        EFFECTS.remove(id);
    }

    /** Plays a registered effect, false when it is unknown or no level is loaded. */
    public static boolean playEffect(ResourceLocation id, VfxParams params) {
        VfxEffect effect = EFFECTS.get(id);
        // The ClientLevel read here is null when no level is loaded, and an effect is only played
        // while one is.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (effect == null || level == null) {
            if (effect == null) {
                CoolCatCanvas.LOGGER.debug("Asked to play unknown world effect {}", id);
            }
            return false;
        }
        // A throwing effect is logged but still reported as played, since the id was known and a
        // level existed.
        try {
            effect.play(level, params);
        } catch (RuntimeException e) {
            CoolCatCanvas.LOGGER.error("World effect {} failed", id, e);
        }
        return true;
    }

    /** Spawns one particle, dropped when the pool is full or no level is loaded. */
    public static void spawn(ParticleSpec particle, double x, double y, double z,
                             double velocityX, double velocityY, double velocityZ) {
        // Spawns are silently dropped when full, so callers cannot tell whether a particle was
        // added.
        if (count >= MAX || Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        int i = count++;
        spec[i] = particle;
        // Old and current positions start equal, so the first frame interpolates to the spawn
        // point with no streak.
        ox[i] = px[i] = x;
        oy[i] = py[i] = y;
        oz[i] = pz[i] = z;
        vx[i] = (float) velocityX;
        vy[i] = (float) velocityY;
        vz[i] = (float) velocityZ;
        // Roll is a random fraction of 2π when randomRoll is set, otherwise zero, and oldRoll
        // matches it so the first frame shows no rotation blur.
        oldRoll[i] = roll[i] = particle.randomRoll() ? RANDOM.m_188501_() * (float) (Math.PI * 2) : 0.0F;
        spinSign[i] = RANDOM.m_188499_() ? 1.0F : -1.0F;
        age[i] = 0;
        // The lifetime range is inclusive: with min 10 and max 20 the random bound is 11, so the
        // lifetime falls between 10 and 20 ticks.
        lifetime[i] = particle.minLifetime() + RANDOM.m_188503_(particle.maxLifetime() - particle.minLifetime() + 1);
    }

    public static int particleCount() {
        return count;
    }

    public static void clearParticles() {
        // Only spec is nulled so the pool holds no specs; the numeric arrays keep stale values
        // that nothing reads past count.
        Arrays.fill(spec, 0, count, null);
        count = 0;
    }

    private static void tick(Minecraft minecraft) {
        // With no level loaded, all particles and shapes are discarded rather than kept for the
        // next level.
        if (minecraft.f_91073_ == null) {
            if (count > 0) {
                clearParticles();
            }
            SHAPES.clear();
            return;
        }
        // When m_91104_ reports true, nothing ages or moves, and shapes are also left as they are.
        if (minecraft.m_91104_()) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // remove moves the last particle into slot i, so i is decremented to process that
            // particle this same tick; it has not been visited yet because the loop runs forward.
            if (++age[i] >= lifetime[i]) {
                remove(i--);
                continue;
            }
            ParticleSpec sp = spec[i];
            // The previous position is saved before moving so gatherParticles can interpolate
            // between the two ticks.
            ox[i] = px[i];
            oy[i] = py[i];
            oz[i] = pz[i];
            // Gravity is applied before drag, so with gravity 0.04, drag 0.98 and vy 0, vy becomes
            // -0.0392 and py falls by that much this tick.
            vy[i] -= sp.gravity();
            float drag = sp.drag();
            vx[i] *= drag;
            vy[i] *= drag;
            vz[i] *= drag;
            px[i] += vx[i];
            py[i] += vy[i];
            pz[i] += vz[i];
            oldRoll[i] = roll[i];
            // Spin speed comes from the spin curve at the particle's life fraction and is mirrored
            // for particles spawned with a negative spinSign.
            roll[i] += sp.spin().at((float) age[i] / lifetime[i]) * spinSign[i];
        }
        // Shapes age here as well, and one with ticks 3 is visible for frames at age 0, 1 and 2
        // before it is removed.
        SHAPES.removeIf(shape -> ++shape.age >= shape.ticks);
    }

    /* moves the last particle into the freed slot to keep the live set dense */
    private static void remove(int i) {
        // Decrementing count first makes last the index of the final live particle; when i equals
        // last the copies are self-assignments and the slot is simply freed.
        int last = --count;
        spec[i] = spec[last];
        px[i] = px[last]; py[i] = py[last]; pz[i] = pz[last];
        ox[i] = ox[last]; oy[i] = oy[last]; oz[i] = oz[last];
        vx[i] = vx[last]; vy[i] = vy[last]; vz[i] = vz[last];
        roll[i] = roll[last];
        oldRoll[i] = oldRoll[last];
        spinSign[i] = spinSign[last];
        age[i] = age[last]; lifetime[i] = lifetime[last];
        spec[last] = null;
    }

    /** Queues a beam that narrows and fades out over the given ticks. */
    public static void addBeam(VfxMaterial material, Vec3 from, Vec3 to, float width, int argb, int ticks) {
        if (Minecraft.m_91087_().f_91073_ != null) {
            // ticks is raised to at least 1 so gatherShapes never divides by zero, and the width
            // becomes a constant curve whose start value sets the beam's width.
            SHAPES.add(new Shape(material, from, to, Curve.constant(width), argb, Math.max(1, ticks), Kind.BEAM));
        }
    }

    /** Queues a flash at a point, lying flat when on the ground. */
    public static void addFlash(VfxMaterial material, Vec3 position, Curve size, int argb, int ticks, boolean onGround) {
        if (Minecraft.m_91087_().f_91073_ != null) {
            // A flash uses the same point for both ends; only the kind differs between the upright
            // and ground-lying forms.
            SHAPES.add(new Shape(material, position, position, size, argb, Math.max(1, ticks), onGround ? Kind.GROUND : Kind.FLASH));
        }
    }

    private enum Kind { BEAM, FLASH, GROUND }

    private static final class Shape {
        final VfxMaterial material;
        final Vec3 from;
        final Vec3 to;
        final Curve size;
        final int argb;
        final int ticks;
        final Kind kind;
        /**
         * Ticks elapsed, incremented in tick and compared against ticks to expire the shape.
         */
        int age;

        Shape(VfxMaterial material, Vec3 from, Vec3 to, Curve size, int argb, int ticks, Kind kind) {
            this.material = material;
            this.from = from;
            this.to = to;
            this.size = size;
            this.argb = argb;
            this.ticks = ticks;
            this.kind = kind;
        }
    }

    /** Hands the level view matrix to the camera. */
    public static void levelView(Matrix4fc view) {
        CAMERA.levelView(view);
    }

    /** Stores the level projection matrix. */
    public static void levelProjection(Matrix4fc projection) {
        // The projection set here is later sent as ProjMat to every run's program.
        CAMERA.projection.set(projection);
    }

    /** Draws every particle, shape and registered renderer. */
    public static void render(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Rendering is skipped when a previous failure is recorded, when no level exists, or when
        // there is nothing at all to draw.
        if (error != null || level == null || (count == 0 && SHAPES.isEmpty() && RENDERERS.isEmpty())) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        try {
            // The camera must be set before gathering, because the relative coordinates and sort
            // distances used later depend on it.
            CAMERA.set(minecraft.f_91063_.m_109153_(), minecraft.f_91063_.m_172790_());
            FRAME.level = level;
            FRAME.partialTick = partialTick;
            // Wrapping the clock at an hour keeps the float time small enough to stay precise in
            // the shader.
            FRAME.time = (float) (GameClock.seconds() % 3600.0);

            gatherParticles(partialTick);
            gatherShapes(partialTick);
            for (var entry : RENDERERS.entrySet()) {
                try {
                    entry.getValue().render(FRAME);
                } catch (RuntimeException e) {
                    CoolCatCanvas.LOGGER.error("World effect renderer {} failed and was removed", entry.getKey(), e);
                    // The loop breaks right after removing the entry, because continuing to
                    // iterate the map after removal would fail on the next step; the remaining
                    // renderers are skipped for this frame only.
                    RENDERERS.remove(entry.getKey());
                    break;
                }
            }
            draw(minecraft);
        } catch (RuntimeException e) {
            fail("Failed to draw world effects", e);
        } finally {
            // Runs even after a failure, so the next frame always starts with empty batches, no
            // runs and an empty order array.
            for (VfxBatch batch : USED) {
                batch.clear();
            }
            USED.clear();
            RUNS.clear();
            orderEnd = 0;
            FRAME.level = null;
        }
    }

    /**
     * Shapes and particles always go to the default layer; only renderers choose a layer through
     * the frame's draw.
     */
    private static VfxBatch batch(VfxMaterial material) {
        return batch(material, VfxLayer.DEFAULT);
    }

    private static VfxBatch batch(VfxMaterial material, VfxLayer layer) {
        // The key record compares material and layer, so equal pairs share one persistent batch.
        VfxBatch batch = BATCHES.computeIfAbsent(new BatchKey(material, layer),
                key -> new VfxBatch(key.material, key.layer, CAMERA));
        if (!batch.used) {
            batch.used = true;
            USED.add(batch);
        }
        return batch;
    }

    private static void gatherParticles(float partialTick) {
        VfxBatch batch = null;
        ParticleSpec last = null;
        for (int i = 0; i < count; i++) {
            ParticleSpec sp = spec[i];
            // The life fraction includes the partial tick and is capped at 1, so curves are never
            // sampled past their end.
            float progress = Math.min(1.0F, (age[i] + partialTick) / lifetime[i]);
            float size = sp.size().at(progress);
            float opacity = Mth.m_14036_(sp.opacity().at(progress), 0.0F, 1.0F);
            // Invisible particles never enter a batch, so they cost no vertices and no sort slots.
            if (size <= 0.0F || opacity <= 0.003F) {
                continue;
            }
            if (sp != last) { /* the batch is looked up once per run of particles sharing a spec */
                last = sp;
                batch = batch(sp.material());
            }
            // Opacity in 0..1 becomes an 8-bit alpha, for example 0.5 becomes 128, combined with
            // the spec's color at this point of life.
            int argb = argb(Math.round(opacity * 255.0F), color(sp, progress));
            // Positions are interpolated between the last two ticks and made relative to the
            // camera before being stored as floats.
            float fx = CAMERA.relX(Mth.m_14139_(partialTick, ox[i], px[i]));
            float fy = CAMERA.relY(Mth.m_14139_(partialTick, oy[i], py[i]));
            float fz = CAMERA.relZ(Mth.m_14139_(partialTick, oz[i], pz[i]));

            if (sp.shape() == ParticleSpec.Shape.SPARK) {
                /* a spark trails behind along its velocity, same color on both ends */
                float stretch = sp.stretch();
                float dx = vx[i] * stretch;
                float dy = vy[i] * stretch;
                float dz = vz[i] * stretch;
                // A spark with almost no velocity has no direction to stretch along and falls
                // through to the billboard below.
                if (dx * dx + dy * dy + dz * dz > 1.0E-6F) {
                    batch.beamRelative(fx - dx, fy - dy, fz - dz, fx, fy, fz, size * 2.0F, argb, argb);
                    continue;
                }
            }
            // Roll is interpolated between the last two ticks the same way as the position.
            batch.billboardRelative(fx, fy, fz, size, Mth.m_14179_(partialTick, oldRoll[i], roll[i]), argb);
        }
    }

    /* The hue is lerped along the shorter arc between the two colors; an end with no saturation takes the
     * hue of the other end. */
    private static int color(ParticleSpec sp, float progress) {
        // Specs whose start and end colors are equal skip both the HSV cache and the conversion.
        if (sp.startColor() == sp.endColor()) {
            return sp.startColor(); /* a single color needs no blending */
        }
        float[] endpoints = HSV.computeIfAbsent(sp, spec -> {
            float[] out = new float[6];
            toHsv(spec.startColor(), out, 0);
            toHsv(spec.endColor(), out, 3);
            // A gray end (saturation near zero) has a meaningless hue, so it takes the other end's
            // hue; this keeps a fade to white from sweeping through other hues.
            if (out[1] < 0.001F) {
                out[0] = out[3];
            }
            if (out[4] < 0.001F) {
                out[3] = out[0];
            }
            // One end is shifted by a whole turn so the lerp follows the shorter arc: hues 0.9 and
            // 0.1 become 0.9 and 1.1, and halfway gives 1.0.
            if (out[3] - out[0] > 0.5F) {
                out[0] += 1.0F;
            } else if (out[0] - out[3] > 0.5F) {
                out[3] += 1.0F;
            }
            return out;
        });
        float t = sp.colorEasing().applyClamped(progress);
        float hue = Mth.m_14179_(t, endpoints[0], endpoints[3]);
        // Subtracting the floor brings a shifted hue back into 0..1, so 1.0 becomes 0.0, before
        // the result is masked to 24 bits of color.
        return Mth.m_14169_(hue - Mth.m_14143_(hue),
                Mth.m_14179_(t, endpoints[1], endpoints[4]),
                Mth.m_14179_(t, endpoints[2], endpoints[5])) & 0xFFFFFF;
    }

    /**
     * Writes hue, saturation and value, each 0..1, into out starting at index at.
     */
    private static void toHsv(int rgb, float[] out, int at) {
        float r = ((rgb >> 16) & 0xFF) / 255.0F;
        float g = ((rgb >> 8) & 0xFF) / 255.0F;
        float b = (rgb & 0xFF) / 255.0F;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float h = 0.0F;
        if (delta > 1.0E-6F) {
            // For 0xFF8000, red is the maximum with delta 1, so h = 0.502 / 6, about 0.084, with
            // saturation 1 and value 1.
            if (max == r) {
                h = ((g - b) / delta) % 6.0F;
            } else if (max == g) {
                h = (b - r) / delta + 2.0F;
            } else {
                h = (r - g) / delta + 4.0F;
            }
            h /= 6.0F;
            // When red is the maximum and blue exceeds green, h is negative, at least -1/6, and
            // adding 1 wraps it into 0..1.
            if (h < 0.0F) {
                h += 1.0F;
            }
        }
        out[at] = h;
        // Black has no defined saturation, so it is reported as 0 instead of dividing by zero.
        out[at + 1] = max <= 0.0F ? 0.0F : delta / max;
        out[at + 2] = max;
    }

    private static void gatherShapes(float partialTick) {
        for (Shape shape : SHAPES) {
            float progress = Math.min(1.0F, (shape.age + partialTick) / shape.ticks);
            // Fade falls off with the square of progress: at progress 0.5 it is 0.75, so an alpha
            // of 200 becomes 150.
            float fade = 1.0F - progress * progress;
            int argb = argb(Math.round(FastColor.ARGB32.m_13655_(shape.argb) * fade), shape.argb);
            VfxBatch batch = batch(shape.material);
            switch (shape.kind) {
                // A beam narrows linearly to 40 percent of its start width by the end of its life.
                case BEAM -> batch.beam(shape.from, shape.to, shape.size.start() * (1.0F - progress * 0.6F), argb);
                case FLASH -> batch.billboard(shape.from.f_82479_, shape.from.f_82480_, shape.from.f_82481_,
                    shape.size.at(progress), 0.0F, argb);
                case GROUND -> batch.flat(shape.from.f_82479_, shape.from.f_82480_, shape.from.f_82481_,
                    shape.size.at(progress), 0.0F, argb);
            }
        }
    }

    /* Plans the runs layer by layer, then draws them without depth test or depth writes, sampling a copy
     * of the world depth instead. */
    private static void draw(Minecraft minecraft) {
        /* layers draw in their order */
        USED.sort(Comparator.comparingInt(batch -> batch.layer.order()));
        // USED is sorted stably by layer order, so each pass of this loop handles one group of
        // batches that share an order value.
        int start = 0;
        while (start < USED.size()) {
            int order = USED.get(start).layer.order();
            int end = start;
            boolean sorted = false;
            // The group is drawn sorted if any of its batches' layers asks for sorting.
            while (end < USED.size() && USED.get(end).layer.order() == order) {
                sorted |= USED.get(end++).layer.sorted();
            }
            if (sorted) {
                planSorted(start, end); /* non additive quads draw far to near */
            } else {
                planInOrder(start, end, false); /* each batch is one draw */
            }
            planInOrder(start, end, true); /* additive blending does not depend on order, so it draws last unsorted */
            start = end;
        }
        if (RUNS.isEmpty()) {
            return;
        }

        // Programs are resolved before any GL state changes, so a compile failure throws while the
        // state is still untouched.
        CanvasProgram[] runPrograms = new CanvasProgram[RUNS.size()];
        for (int i = 0; i < runPrograms.length; i++) {
            runPrograms[i] = program(RUNS.get(i).batch.material);
        }

        RenderTarget main = minecraft.m_91385_();
        TextureTarget depth = worldDepth(main);
        // The copy must be taken before drawing, so effects sample the world depth without seeing
        // their own output.
        depth.m_83945_(main); /* copies the main target's depth buffer */
        main.m_83947_(false); /* rebind the main target for drawing */

        TextureManager textures = minecraft.m_91097_();
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull(); /* quads show from both sides */
        try {
            /* the world depth copy is sampled from unit 1 */
            RenderSystem.activeTexture(GL13.GL_TEXTURE1);
            RenderSystem.bindTexture(depth.m_83980_());
            for (int r = 0; r < runPrograms.length; r++) {
                Run run = RUNS.get(r);
                VfxBatch batch = run.batch;
                VfxMaterial material = batch.material;
                CanvasProgram program = runPrograms[r];
                program.use();
                program.setMat4("ProjMat", CAMERA.projection);
                program.setMat4("VfxViewMat", CAMERA.view);
                // The third and fourth components carry the material's softness and whether its
                // blend uses luminance as alpha, as 1 or 0.
                program.setVec4("VfxDepth", NEAR_PLANE, CAMERA.far, material.softness(),
                        material.blend().luminanceAlpha() ? 1.0F : 0.0F);
                program.setVec4("VfxTime", FRAME.time, 0.0F, 0.0F, 0.0F);
                program.setInt("Sampler0", 0);
                program.setInt("DepthSampler", 1);

                /* every blend mode keeps the destination alpha as it is */
                if (material.blend() == VfxBlend.ADDITIVE) {
                    RenderSystem.blendFuncSeparate(
                            GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                            GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
                } else if (material.blend() == VfxBlend.MULTIPLY) {
                    // Multiply writes source times destination color, darkening what is behind the
                    // quad.
                    RenderSystem.blendFuncSeparate(
                            GlStateManager.SourceFactor.DST_COLOR, GlStateManager.DestFactor.ZERO,
                            GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
                } else {
                    RenderSystem.blendFuncSeparate(
                            GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                            GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
                }

                RenderSystem.activeTexture(GL13.GL_TEXTURE0);
                // The filter queries below read from the texture just bound on unit 0, so they
                // must come after this bind.
                RenderSystem.bindTexture(textures.m_118506_(material.texture()).m_117963_());
                /* the material picks its own filter; the texture's previous filters are restored after the draw */
                int minFilter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER);
                int magFilter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER);
                int filter = material.smooth() ? GL11.GL_LINEAR : GL11.GL_NEAREST;
                RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
                RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);

                BufferBuilder builder = Tesselator.m_85913_().m_85915_();
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
                run.emit(builder); /* a whole run is one draw */
                BufferUploader.m_231209_(builder.m_231175_());
                RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, minFilter);
                RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, magFilter);
            }
        } finally {
            // Unbinds unit 1 first and unit 0 last, leaving unit 0 as the active unit.
            for (int unit = 1; unit >= 0; unit--) {
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
                RenderSystem.bindTexture(0);
            }
            CanvasProgram.unuse();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    /* One program per fragment shader, all sharing the default vertex shader, compiled on first use and kept
     * until reload. A shader that fails to compile throws, which turns world effects off. */
    private static CanvasProgram program(VfxMaterial material) {
        // Programs are keyed by fragment shader, so materials that share a shader share one
        // compiled program.
        ResourceLocation fragment = material.shader() == null ? SHADER : material.shader();
        CanvasProgram cached = PROGRAMS.get(fragment);
        if (cached != null) {
            return cached;
        }
        CanvasProgram compiled;
        try {
            compiled = CanvasProgram.compile(Minecraft.m_91087_().m_91098_(), "world effects " + fragment,
                    SHADER.m_247266_(path -> "shaders/" + path + ".vsh"),
                    fragment.m_247266_(path -> "shaders/" + path + ".fsh"),
                    List.of(), ATTRIBUTES);
        } catch (IOException e) {
            // Wrapping in a runtime exception lets render catch it and switch effects off through
            // fail.
            throw new IllegalStateException("The world effects shader " + fragment
                    + " failed to compile or link: " + e.getMessage(), e);
        }
        PROGRAMS.put(fragment, compiled);
        return compiled;
    }

    /* A copy of the world depth for the effects shader to sample, resized along with the main target. */
    private static TextureTarget worldDepth(RenderTarget main) {
        if (worldDepth == null) {
            // Created on first use with the main target's dimensions.
            worldDepth = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
        } else if (worldDepth.f_83915_ != main.f_83915_ || worldDepth.f_83916_ != main.f_83916_) {
            // When m_83941_ is called, the copy is resized to the main target's f_83915_ and
            // f_83916_ once they no longer match.
            worldDepth.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
        }
        return worldDepth;
    }

    /**
     * Replaces the top byte of rgb with alpha: argb(128, 0x12FF8040) gives 0x80FF8040.
     */
    static int argb(int alpha, int rgb) {
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    private static void fail(String stage, RuntimeException e) {
        // Storing the message is what disables rendering, since render returns early while error
        // is non-null.
        error = stage + ": " + e.getMessage();
        CoolCatCanvas.LOGGER.error("{}; world effects are off until resources reload", stage, e);
    }

    /** Drops the compiled programs and forgets a caught fault so effects draw again. */
    public static void reload() {
        // Programs are compiled again on demand by program after this clears the cache.
        PROGRAMS.values().forEach(CanvasProgram::close);
        PROGRAMS.clear();
        error = null;
    }

    /**
     * Releases everything reload does plus the depth copy, which worldDepth would recreate if
     * rendering resumed.
     */
    public static void close() {
        reload();
        if (worldDepth != null) {
            worldDepth.m_83930_();
            worldDepth = null;
        }
    }

    /**
     * Called once for non-additive batches when a group is unsorted and once for additive batches
     * in every group, so each batch gets at most one whole-batch run.
     */
    private static void planInOrder(int start, int end, boolean additive) {
        for (int i = start; i < end; i++) {
            VfxBatch batch = USED.get(i);
            /* a start of -1 draws the whole batch */
            if (batch.quads() > 0 && (batch.material.blend() == VfxBlend.ADDITIVE) == additive) {
                RUNS.add(new Run(batch, -1, batch.quads()));
            }
        }
    }

    private static void planSorted(int start, int end) {
        // Additive batches are skipped here because planInOrder adds them after the sorted quads.
        int total = 0;
        for (int i = start; i < end; i++) {
            VfxBatch batch = USED.get(i);
            if (batch.material.blend() == VfxBlend.ADDITIVE) {
                continue;
            }
            for (int q = 0; q < batch.quads(); q++) {
                if (total == sortKeys.length) {
                    sortKeys = Arrays.copyOf(sortKeys, total * 2);
                    sortBatches = Arrays.copyOf(sortBatches, total * 2);
                    sortQuads = Arrays.copyOf(sortQuads, total * 2);
                }
                // The key puts the distance's raw float bits in the high half and the scratch
                // index in the low half; non-negative floats order like their bits, so keys order
                // by distance with ties broken by index.
                sortKeys[total] = ((long) Float.floatToRawIntBits(batch.distanceSquared(q)) << 32) | total;
                sortBatches[total] = batch;
                sortQuads[total] = q;
                total++;
            }
        }
        Arrays.sort(sortKeys, 0, total); /* non negative distances ascending, the farthest ends up last */
        if (order.length < orderEnd + total) {
            // Runs from earlier groups in this frame still index order below orderEnd, so the
            // array grows while keeping them.
            order = Arrays.copyOf(order, Math.max(orderEnd + total, order.length * 2));
        }
        Run run = null;
        // Reading keys from last to first writes the farthest quads first, starting at orderEnd.
        for (int k = total - 1, w = orderEnd; k >= 0; k--, w++) {
            // The low 32 bits of the key recover the scratch index, which leads to the batch and
            // quad it came from.
            int index = (int) sortKeys[k];
            VfxBatch batch = sortBatches[index];
            order[w] = sortQuads[index];
            // Neighboring quads from the same batch merge into one run, so three far quads of A
            // then two of B make two runs.
            if (run == null || run.batch != batch) {
                run = new Run(batch, w, 1);
                RUNS.add(run);
            } else {
                run.count++;
            }
        }
        orderEnd += total;
        Arrays.fill(sortBatches, 0, total, null); /* the sort scratch must not keep batches alive */
    }

    private record BatchKey(VfxMaterial material, VfxLayer layer) {}

    /**
     * One contiguous draw of one batch: either the whole batch, or a run of its quads listed in the shared
     * order array.
     */
    private static final class Run {
        final VfxBatch batch;
        final int start;
        /**
         * Mutable so planSorted can extend the run one quad at a time.
         */
        int count;

        Run(VfxBatch batch, int start, int count) {
            this.batch = batch;
            this.start = start;
            this.count = count;
        }

        void emit(BufferBuilder builder) {
            // Sorted runs emit their quads one by one in the order listed, starting at this run's
            // slice of the order array.
            if (start < 0) {
                batch.emit(builder);
                return;
            }
            for (int k = start, e = start + count; k < e; k++) {
                batch.emit(builder, order[k]);
            }
        }
    }

    private static final class FrameImpl implements VfxFrame {
        @Nullable
        ClientLevel level;
        float partialTick;
        float time;

        @Override
        public ClientLevel level() {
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
        public Vec3 cameraPosition() {
            // Builds a new vector from the camera position on each call.
            return new Vec3(CAMERA.x, CAMERA.y, CAMERA.z);
        }

        @Override
        public VfxDraw draw(VfxMaterial material, VfxLayer layer) {
            // Marks the batch as used this frame, so quads added by renderers are planned and
            // drawn like the rest.
            return batch(material, layer);
        }
    }
}
