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
import net.lannetra.coolcatcanvas.internal.client.effect.ShaderProgram;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.lannetra.coolcatcore.api.event.v2.client.ClientPlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientTickEvents;
import net.minecraft.client.DeltaTracker;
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
 * <b>Internal implementation detail.</b> The world-effects system:
 * one-shot <em>effects</em> that emit particles/shapes, and registered
 * <em>renderers</em> that draw custom geometry.
 *
 * <p>Particles and shapes tick and die in {@link ClientTickEvents#END} and stop when the game is
 * paused, while renderers are drawn every frame and keep running. A renderer animates from
 * {@link VfxFrame#time()}, which comes from {@link GameClock}.
 *
 * <h2>Particles</h2>
 * {@link #spawn} adds a CPU-simulated sprite. Particles do not collide; they are emitted as
 * batched quads.
 *
 * <h2>Renderers</h2>
 * A renderer draws through the same shader and vertex format as particles and beams, so its
 * geometry composites like the other effects.
 */
public final class VfxManager {
    private static final float NEAR_PLANE = 0.05F;

    private static final ResourceLocation SHADER = CoolCatCanvas.rl("vfx/quad");

    private VfxManager() {}

    // --- renderers: the internal, iterating form of the public VfxRenderer hooks ----------

    private static final Map<ResourceLocation, VfxRenderer> RENDERERS = new LinkedHashMap<>();

    // --- effects --------------------------------------------------------------------------

    private static final Map<ResourceLocation, VfxEffect> EFFECTS = new HashMap<>();

    // --- particles ------------------------------------------------------------------------

    private static final List<Shape> SHAPES = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.create();
    private static final int MAX = 16384;

    // Parallel arrays, one slot per live particle; slots [0, count) are in use.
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
    private static final int[] age = new int[MAX];
    private static final int[] lifetime = new int[MAX];
    private static int count;

    public static void init() {
        ClientTickEvents.END.register(VfxManager::tick);
        ClientPlayerEvents.LEAVE.register(player -> {
            clearParticles();
            SHAPES.clear();
        });
    }

    /** Registers a renderer under {@code id}. A later registration replaces an earlier one. */
    public static void register(ResourceLocation id, VfxRenderer renderer) {
        RENDERERS.put(id, renderer);
    }

    /** Removes the renderer registered under {@code id}, if any. */
    public static void unregister(ResourceLocation id) {
        RENDERERS.remove(id);
    }

    /** Registers a one-shot effect under {@code id}. A later registration replaces an earlier one. */
    public static void registerEffect(ResourceLocation id, VfxEffect effect) {
        EFFECTS.put(id, effect);
    }

    /** Removes the effect registered under {@code id}, if any. */
    public static void unregisterEffect(ResourceLocation id) {
        EFFECTS.remove(id);
    }

    /**
     * Plays the effect registered under {@code id}. Unknown ids are ignored with a debug line and
     * calls with no level loaded are ignored, rather than thrown. A throwing effect is logged and
     * contained.
     *
     * @return {@code true} if an effect was registered under that id and ran, {@code false} if
     *         the id was unknown or no level is loaded.
     */
    public static boolean playEffect(ResourceLocation id, VfxParams params) {
        VfxEffect effect = EFFECTS.get(id);
        ClientLevel level = Minecraft.getInstance().level;
        if (effect == null || level == null) {
            if (effect == null) {
                CoolCatCanvas.LOGGER.debug("Asked to play unknown world effect {}", id);
            }
            return false;
        }
        try {
            effect.play(level, params);
        } catch (RuntimeException e) {
            CoolCatCanvas.LOGGER.error("World effect {} failed", id, e);
        }
        return true;
    }

    /**
     * Emits one particle. A no-op when no level is loaded or when the cap is reached.
     */
    public static void spawn(ParticleSpec particle, double x, double y, double z, double velocityX, double velocityY,
            double velocityZ) {
        // Past the cap, new particles are dropped silently until slots free up.
        if (count >= MAX || Minecraft.getInstance().level == null) {
            return;
        }
        int i = count++;
        spec[i] = particle;
        // The old position starts equal to the new one, so the first frame's interpolation does
        // not jump.
        px[i] = ox[i] = x;
        py[i] = oy[i] = y;
        pz[i] = oz[i] = z;
        vx[i] = (float) velocityX;
        vy[i] = (float) velocityY;
        vz[i] = (float) velocityZ;
        // A random roll is taken from [0, 2π). The old roll matches it so the first frame does not
        // spin.
        oldRoll[i] = roll[i] = particle.randomRoll() ? RANDOM.nextFloat() * (Mth.PI * 2)
                : 0F;
        // Each particle spins in a random direction. The spin curve is scaled by this sign.
        spinSign[i] = RANDOM.nextBoolean() ? 1F : -1F;
        age[i] = 0;
        // The lifetime is drawn uniformly from minLifetime to maxLifetime, both inclusive. nextInt
        // needs a positive bound, so maxLifetime must not be below minLifetime or this throws.
        lifetime[i] = particle.minLifetime() + RANDOM.nextInt(particle.maxLifetime() - particle.minLifetime() + 1);
    }

    /**
     * How many particles are live right now.
     */
    public static int particleCount() {
        return count;
    }

    /**
     * Drops every particle. The shape list is untouched; shapes end on their own timers.
     */
    public static void clearParticles() {
        // The references are nulled so dropped specs are not held by the array.
        Arrays.fill(spec, 0, count, null);
        count = 0;
    }

    private static void tick(Minecraft minecraft) {
        if (minecraft.level == null) {
            // Without a level, every particle and shape is dropped, so nothing survives into the
            // next world.
            if (count > 0) {
                clearParticles();
            }
            SHAPES.clear();
            return;
        }
        // While paused nothing ages or moves, but render still draws the frozen state.
        if (minecraft.isPaused()) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // Age is raised before the check, so a lifetime of 3 is removed on its third tick
            // after spawning.
            if (++age[i] >= lifetime[i]) {
                // remove moves the last particle into slot i, so i is stepped back to tick that
                // particle in this same pass.
                remove(i--);
                continue;
            }
            ParticleSpec spec = VfxManager.spec[i];
            ox[i] = px[i];
            oy[i] = py[i];
            oz[i] = pz[i];
            // Gravity is applied before drag, so drag also damps this tick's pull. Velocities are
            // in blocks per tick.
            vy[i] -= spec.gravity();
            float drag = spec.drag();
            vx[i] *= drag;
            vy[i] *= drag;
            vz[i] *= drag;
            px[i] += vx[i];
            py[i] += vy[i];
            pz[i] += vz[i];
            oldRoll[i] = roll[i];
            // The spin curve is sampled at the fraction of life used, from 0 to 1.
            roll[i] += spec.spin().at(age[i] / (float) lifetime[i]) * spinSign[i];
        }
        // A shape is drawn for ticks ticks and removed on the tick its age reaches that count.
        SHAPES.removeIf(shape -> ++shape.age >= shape.ticks);
    }

    // Moves the last particle into slot i, keeping the arrays packed.
    private static void remove(int i) {
        int last = --count;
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

    // --- shapes ---------------------------------------------------------------------------

    /**
     * Draws a beam for {@code ticks} ticks, narrowing and fading over its life. The width is in
     * blocks.
     */
    public static void addBeam(VfxMaterial material, Vec3 from, Vec3 to, float width, int argb, int ticks) {
        if (Minecraft.getInstance().level != null) {
            // ticks is at least 1, so gatherShapes never divides by zero.
            SHAPES.add(new Shape(material, from, to, Curve.constant(width), argb, Math.max(1, ticks), Kind.BEAM));
        }
    }

    /**
     * Draws a flash that changes size along {@code size} and fades over its life. With
     * {@code onGround} it lies flat, otherwise it is billboarded.
     */
    public static void addFlash(VfxMaterial material, Vec3 position, Curve size, int argb, int ticks, boolean onGround) {
        if (Minecraft.getInstance().level != null) {
            SHAPES.add(new Shape(material, position, position, size, argb, Math.max(1, ticks),
                    onGround ? Kind.GROUND : Kind.FLASH));
        }
    }

    private enum Kind {
        BEAM, FLASH, GROUND
    }

    /**
     * Hands the level's view matrix to the camera used for world effects.
     */
    public static void levelView(Matrix4fc view) {
        CAMERA.levelView(view);
    }

    /**
     * Hands the level's projection matrix to the camera used for world effects.
     */
    public static void levelProjection(Matrix4fc projection) {
        CAMERA.projection.set(projection);
    }

    private static final class Shape {
        final VfxMaterial material;
        final Vec3 from;
        final Vec3 to;
        final Curve size;
        final int argb;
        final int ticks;
        final Kind kind;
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

    /**
     * Draws the particles, the shapes and every registered {@link VfxRenderer}.
     */
    public static void render(DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Once fail has set error, nothing draws until reload clears it. An empty frame also
        // returns before any GL work.
        if (error != null || level == null || count == 0 && SHAPES.isEmpty() && RENDERERS.isEmpty()) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        try {
            float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
            CAMERA.set(minecraft.gameRenderer.getMainCamera(), minecraft.gameRenderer.getDepthFar());
            FRAME.level = level;
            FRAME.partialTick = partialTick;
            // Taking the time modulo one hour keeps the float small enough to stay precise. A
            // renderer's animation therefore jumps once every 3600 seconds.
            FRAME.time = (float) (GameClock.seconds() % 3600.0);
            // The frame is built before the renderers run, so a renderer that reads the frame
            // gets the same camera as the particles beside it on screen.
            gatherParticles(partialTick);
            gatherShapes(partialTick);
            for (var r : RENDERERS.entrySet()) {
                try {
                    r.getValue().render(FRAME);
                } catch (RuntimeException e) {
                    // A broken renderer is dropped; the remaining ones draw again next frame.
                    CoolCatCanvas.LOGGER.error("World effect renderer {} failed and was removed", r.getKey(), e);
                    // Removing from the map while its entrySet is being iterated would make the
                    // next step throw ConcurrentModificationException. The break avoids that, so
                    // renderers after the failed one are skipped for this frame only.
                    RENDERERS.remove(r.getKey());
                    break;
                }
            }
            draw(minecraft);
        } catch (RuntimeException e) {
            fail("Failed to draw world effects", e);
        } finally {
            for (VfxBatch batch : USED) {
                batch.clear();
            }
            USED.clear();
            RUNS.clear();
            orderUsed = 0;
            FRAME.level = null;
        }
    }

    // --- batching ---------------------------------------------------------------------------

    private static final VfxCamera CAMERA = new VfxCamera();

    private record BatchKey(VfxMaterial material, VfxLayer layer) {}

    private static final Map<BatchKey, VfxBatch> BATCHES = new HashMap<>();
    private static final List<VfxBatch> USED = new ArrayList<>();

    /** A run of consecutive quads from one batch, drawn in one call. */
    private static final class Run {
        final VfxBatch batch;
        // -1 means the whole batch in its own order; otherwise quads are taken through `order` from start.
        final int start;
        int count;

        Run(VfxBatch batch, int start, int count) {
            this.batch = batch;
            this.start = start;
            this.count = count;
        }

        void emit(BufferBuilder builder) {
            // A whole-batch run ignores count and emits every quad the batch holds.
            if (start < 0) {
                batch.emit(builder);
            } else {
                for (int k = start; k < start + count; k++) {
                    batch.emit(builder, order[k]);
                }
            }
        }
    }

    // Scratch for the per-quad transparency sort, grown as needed and reused across frames.
    // packed key = float distance bits, high 32 bits; sort index, low 32
    private static final List<Run> RUNS = new ArrayList<>();
    private static long[] sortKeys = new long[256];
    private static VfxBatch[] sortBatches = new VfxBatch[256];
    private static int[] sortQuads = new int[256];
    private static int[] order = new int[256];
    // Entries of `order` already taken by earlier sorted groups this frame.
    private static int orderUsed;

    private static VfxBatch batch(VfxMaterial material) {
        return batch(material, VfxLayer.DEFAULT);
    }

    private static VfxBatch batch(VfxMaterial material, VfxLayer layer) {
        VfxBatch batch = BATCHES.computeIfAbsent(new BatchKey(material, layer),
                key -> new VfxBatch(key.material, key.layer, CAMERA));
        // The used flag keeps a batch from being added to USED twice in one frame. Batches
        // themselves persist in BATCHES across frames, one per material and layer.
        if (!batch.used) {
            batch.used = true;
            USED.add(batch);
        }
        return batch;
    }

    private static final FrameImpl FRAME = new FrameImpl();

    /**
     * The handle handed to this frame's {@link VfxRenderer}s: open batches and read the frame.
     * One instance, reused across frames.
     */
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
            return new Vec3(CAMERA.x, CAMERA.y, CAMERA.z);
        }

        @Override
        public VfxDraw draw(VfxMaterial material, VfxLayer layer) {
            return VfxManager.batch(material, layer);
        }
    }

    /**
     * Evaluates each live particle's size, opacity and colour for this frame and writes its quad
     * into the batch of its material.
     */
    private static void gatherParticles(float partialTick) {
        VfxBatch batch = null;
        ParticleSpec current = null;
        for (int i = 0; i < count; i++) {
            ParticleSpec spec = VfxManager.spec[i];
            // partialTick adds up to one tick past age, so progress is capped at 1 on the last
            // tick.
            float progress = Math.min(1F, (age[i] + partialTick) / lifetime[i]);
            float size = spec.size().at(progress);
            float opacity = Mth.clamp(spec.opacity().at(progress), 0F, 1F);
            // Invisible particles are skipped rather than drawn transparent.
            if (size <= 0F || opacity <= 0.003F) {
                continue;
            }
            // The batch is looked up again only when the spec changes between neighbouring slots.
            if (spec != current) {
                current = spec;
                batch = batch(spec.material());
            }
            int color = FastColor.ARGB32.color(Math.round(opacity * 255F), color(spec, progress));
            float x = CAMERA.relX(Mth.lerp(partialTick, ox[i], px[i]));
            float y = CAMERA.relY(Mth.lerp(partialTick, oy[i], py[i]));
            float z = CAMERA.relZ(Mth.lerp(partialTick, oz[i], pz[i]));
            if (spec.shape() == ParticleSpec.Shape.SPARK) {
                // A particle standing still has no direction to stretch along; below an
                // epsilon it is drawn as a sprite instead.
                float stretch = spec.stretch();
                float tx = vx[i] * stretch;
                float ty = vy[i] * stretch;
                float tz = vz[i] * stretch;
                // The test is on the squared length, so it means a stretched length above 0.001
                // blocks.
                if (tx * tx + ty * ty + tz * tz > 1e-6F) {
                    // The spark runs from where stretched velocity says it came from to its
                    // current position.
                    batch.beamRelative(x - tx, y - ty, z - tz, x, y, z, size * 2F, color, color);
                    continue;
                }
            }
            batch.billboardRelative(x, y, z, size, Mth.lerp(partialTick, oldRoll[i], roll[i]), color);
        }
    }

    // --- colour -------------------------------------------------------------------------------

    // Start and end colours in HSV, cached per particle spec by identity so each spec is
    // decomposed once.
    private static final Map<ParticleSpec, float[]> HSV = new IdentityHashMap<>();

    private static int color(ParticleSpec particle, float progress) {
        // With equal colours the HSV work and the cache entry are skipped.
        if (particle.startColor() == particle.endColor()) {
            return particle.startColor();
        }
        float[] hsv = HSV.computeIfAbsent(particle, spec -> {
            float[] out = new float[6];
            toHsv(spec.startColor(), out, 0);
            toHsv(spec.endColor(), out, 3);
            // A grey end takes the other end's hue, and the hue goes the short way around the
            // wheel, so the blend does not pass through unrelated hues.
            if (out[1] < 0.001F) {
                out[0] = out[3];
            }
            // With a grey start (index 1 is its saturation) or a grey end (index 4), that end has
            // no hue of its own. It takes the hue of the other end, so only saturation and value
            // blend.
            if (out[4] < 0.001F) {
                out[3] = out[0];
            }
            // For example, start hue 0.9 and end hue 0.1 differ by 0.8, so the end becomes 1.1 and
            // the blend runs 0.9 to 1.1 through red. The wrap at 528 brings the result back into
            // [0, 1).
            if (out[3] - out[0] > 0.5F) {
                out[0] += 1F;
            } else if (out[0] - out[3] > 0.5F) {
                out[3] += 1F;
            }
            return out;
        });
        float t = particle.colorEasing().applyClamped(progress);
        float h = Mth.lerp(t, hsv[0], hsv[3]);
        // h - floor(h) folds a hue raised past 1 back into [0, 1).
        int rgb = Mth.hsvToRgb(h - Mth.floor(h), Mth.lerp(t, hsv[1], hsv[4]), Mth.lerp(t, hsv[2], hsv[5]));
        // Only RGB is returned. Alpha comes from opacity at the call site.
        return rgb & 0x00FFFFFF;
    }

    private static void toHsv(int rgb, float[] out, int at) {
        float r = ((rgb >> 16) & 0xFF) / 255F;
        float g = ((rgb >> 8) & 0xFF) / 255F;
        float b = (rgb & 0xFF) / 255F;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float h = 0F;
        if (delta > 1e-6F) {
            if (max == r) {
                // Java % keeps the sign of the dividend, so this can be negative. The +1 after
                // dividing by 6 brings it back into [0, 1).
                h = ((g - b) / delta) % 6F;
            } else if (max == g) {
                h = (b - r) / delta + 2F;
            } else {
                h = (r - g) / delta + 4F;
            }
            h /= 6F;
            if (h < 0F) {
                h += 1F;
            }
        }
        out[at] = h;
        // Black has no saturation, and this avoids dividing by zero.
        out[at + 1] = max <= 0F ? 0F : delta / max;
        out[at + 2] = max;
    }

    // --- drawing ------------------------------------------------------------------------------

    private static void gatherShapes(float partialTick) {
        for (Shape shape : SHAPES) {
            float linear = Math.min(1F, (shape.age + partialTick) / shape.ticks);
            // Fade eases out: at half life the alpha is 1 - 0.25 = 0.75 of its start, and at the
            // end it is 0.
            float fade = 1F - linear * linear;
            int color = FastColor.ARGB32.color(Math.round(FastColor.ARGB32.alpha(shape.argb) * fade), shape.argb);
            VfxBatch batch = batch(shape.material);
            switch (shape.kind) {
                case BEAM -> batch.beam(shape.from, shape.to,
                        shape.size.start() * (1F - linear * 0.6F), color);
                case FLASH -> batch.billboard(shape.from.x, shape.from.y, shape.from.z,
                        shape.size.at(linear), 0F, color);
                case GROUND -> batch.flat(shape.from.x, shape.from.y, shape.from.z,
                        shape.size.at(linear), 0F, color);
            }
        }
    }

    private static void draw(Minecraft minecraft) {
        // Batches are grouped by layer order. Within a group, non-additive quads come first
        // (sorted back to front if any layer in the group is sorted), then additive ones.
        USED.sort(Comparator.comparingInt(b -> b.layer.order()));
        for (int i = 0; i < USED.size(); ) {
            int layer = USED.get(i).layer.order();
            int end = i;
            boolean sorted = false;
            while (end < USED.size() && USED.get(end).layer.order() == layer) {
                sorted |= USED.get(end++).layer.sorted();
            }
            if (sorted) {
                planSorted(i, end);
            } else {
                planInOrder(i, end, false);
            }
            // Additive quads always go after the rest of their group and are never sorted. Adding
            // colour gives the same result in any order.
            planInOrder(i, end, true);
            i = end;
        }
        if (RUNS.isEmpty()) {
            return;
        }
        // Every program is fetched or compiled before any GL state is touched. A compile failure
        // then throws while the state is still untouched, and render's catch turns it into fail.
        ShaderProgram[] programs = new ShaderProgram[RUNS.size()];
        for (int i = 0; i < programs.length; i++) {
            programs[i] = program(RUNS.get(i).batch.material);
        }

        RenderTarget main = minecraft.getMainRenderTarget();
        TextureTarget depth = worldDepth(main);
        // The shader samples a copy of the main target's depth, taken fresh each frame.
        depth.copyDepthFrom(main);
        main.bindWrite(false);

        TextureManager textures = minecraft.getTextureManager();
        RenderSystem.enableBlend();
        // No depth test or write: the shader compares against the copied depth itself.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        try {
            // The depth texture is constant across all runs
            RenderSystem.activeTexture(GL13.GL_TEXTURE1);
            RenderSystem.bindTexture(depth.getDepthTextureId());
            for (int run = 0; run < programs.length; run++) {
                Run emit = RUNS.get(run);
                VfxBatch batch = emit.batch;
                VfxMaterial material = batch.material;
                ShaderProgram program = programs[run];
                program.use();
                program.setMatrix("ProjMat", CAMERA.projection);
                program.setMatrix("VfxViewMat", CAMERA.view);
                program.setVec4("VfxDepth", NEAR_PLANE, CAMERA.far, material.softness(),
                        material.blend().luminanceAlpha() ? 1F : 0F);
                program.setVec4("VfxTime", FRAME.time, 0F, 0F, 0F);
                program.setSampler("Sampler0", 0);
                program.setSampler("DepthSampler", 1);

                // Additive adds colour only; destination alpha is left untouched.
                if (material.blend() == VfxBlend.ADDITIVE) {
                    // Colour becomes src × srcAlpha + dst. Alpha becomes 0 × src + 1 × dst, so it
                    // is unchanged.
                    RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ZERO,
                            GlStateManager.DestFactor.ONE);
                } else if (material.blend() == VfxBlend.MULTIPLY) {
                    // dst' = src * dst: the source darkens what is already there.
                    // Destination alpha is left untouched.
                    RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.DST_COLOR,
                            GlStateManager.DestFactor.ZERO, GlStateManager.SourceFactor.ZERO,
                            GlStateManager.DestFactor.ONE);
                } else {
                    RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ZERO,
                            GlStateManager.DestFactor.ONE);
                }
                RenderSystem.activeTexture(GL13.GL_TEXTURE0);
                RenderSystem.bindTexture(textures.getTexture(material.texture()).getId());
                // The material's filter is applied for this draw only; the texture's own is restored after.
                int minFilter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER);
                int magFilter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER);
                int filter = material.smooth() ? GL11.GL_LINEAR : GL11.GL_NEAREST;
                RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
                RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);

                BufferBuilder builder = Tesselator.getInstance()
                        .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                emit.emit(builder);
                BufferUploader.draw(builder.buildOrThrow());

                RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, minFilter);
                RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, magFilter);
            }
        } finally {
            // Unit 1 is unbound first so that unit 0 is the active unit when this ends.
            for (int unit = 1; unit >= 0; unit--) {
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

    /**
     * Returns the program for the material's fragment shader, compiling and caching it on first
     * use.
     */
    private static ShaderProgram program(VfxMaterial material) {
        // Materials without a shader share the default fragment. Programs are cached by fragment
        // id, so materials with the same fragment share one program.
        ResourceLocation fragment = material.shader() == null ? SHADER : material.shader();
        ShaderProgram cached = PROGRAMS.get(fragment);
        if (cached != null) {
            return cached;
        }
        ShaderProgram program;
        try {
            // The vertex half is pinned to ours: the matrices and varyings are a contract a
            // material must not be able to break.
            program = ShaderProgram.compile(Minecraft.getInstance().getResourceManager(),
                    SHADER, fragment, List.of(), List.of("Position", "UV0", "Color"));
        } catch (IOException e) {
            throw new IllegalStateException("The world effects shader " + fragment
                    + " failed to compile or link: " + e.getMessage(), e);
        }
        PROGRAMS.put(fragment, program);
        return program;
    }

    private static TextureTarget worldDepth(RenderTarget main) {
        if (worldDepth == null) {
            // The target is made with a depth buffer so copyDepthFrom has somewhere to write. It
            // is resized whenever the main target's size changes.
            worldDepth = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        } else if (worldDepth.width != main.width || worldDepth.height != main.height) {
            worldDepth.resize(main.width, main.height, Minecraft.ON_OSX);
        }
        return worldDepth;
    }

    /**
     * Plans one run per non-empty batch in {@code [start, end)} whose additive blending matches
     * {@code additive}, in batch order.
     */
    private static void planInOrder(int start, int end, boolean additive) {
        for (int k = start; k < end; k++) {
            VfxBatch batch = USED.get(k);
            // Empty batches get no run, so no empty draw call is issued.
            if (batch.quads() > 0 && (batch.material.blend() == VfxBlend.ADDITIVE) == additive) {
                RUNS.add(new Run(batch, -1, batch.quads()));
            }
        }
    }

    /**
     * Plans draw runs for {@code [start, end)} as one group: every non-additive quad of every
     * batch in the range, sorted back to front by camera distance. Consecutive quads of the same
     * batch share a run.
     */
    private static void planSorted(int start, int end) {
        int count = 0;
        for (int k = start; k < end; k++) {
            VfxBatch batch = USED.get(k);
            if (batch.material.blend() != VfxBlend.ADDITIVE) {
                for (int quad = 0; quad < batch.quads(); quad++) {
                    if (count == sortKeys.length) {
                        sortKeys = java.util.Arrays.copyOf(sortKeys, count * 2);
                        sortBatches = java.util.Arrays.copyOf(sortBatches, count * 2);
                        sortQuads = java.util.Arrays.copyOf(sortQuads, count * 2);
                    }
                    // distance in the high word and the index in the low: equal distances keep
                    // no particular relative order
                    sortKeys[count] = ((long) Float.floatToRawIntBits(batch.distanceSquared(quad)) << 32) | count;
                    sortBatches[count] = batch;
                    sortQuads[count] = quad;
                    count++;
                }
            }
        }
        java.util.Arrays.sort(sortKeys, 0, count);
        // Runs from earlier groups keep pointing into order until draw ends, so this group's
        // entries go after them at orderUsed. Growing the array copies those earlier entries
        // along.
        if (order.length < orderUsed + count) {
            order = java.util.Arrays.copyOf(order, Math.max(orderUsed + count, order.length * 2));
        }
        Run run = null;
        // This walks the sorted keys from the largest distance down, so the farthest quad is
        // written into order first. The int cast keeps only the low word, which is the quad's
        // index into sortBatches and sortQuads.
        for (int k = count - 1, at = orderUsed; k >= 0; k--, at++) {
            int index = (int) sortKeys[k];
            VfxBatch batch = sortBatches[index];
            order[at] = sortQuads[index];
            if (run == null || run.batch != batch) {
                // A new run starts whenever the batch changes, so quads of different batches that
                // interleave by distance split into several draw calls.
                run = new Run(batch, at, 1);
                RUNS.add(run);
            } else {
                run.count++;
            }
            // Clears the slot so the scratch array holds no batch once the frame is done.
            sortBatches[index] = null;
        }
        orderUsed += count;
    }

    private static final Map<ResourceLocation, ShaderProgram> PROGRAMS = new HashMap<>();

    // Copy of the main target's depth that the shader samples; kept the main target's size.
    private static @Nullable TextureTarget worldDepth;
    // Set when drawing fails; world effects stay off until resources reload.
    private static @Nullable String error;

    private static void fail(String message, RuntimeException e) {
        error = message + ": " + e.getMessage();
        CoolCatCanvas.LOGGER.error("{}; world effects are off until resources reload", message, e);
    }

    /**
     * Drops the compiled programs and clears the error, so a shader that failed gets another try
     * after resources reload.
     */
    public static void reload() {
        // The programs are closed before the map is cleared, so the next use compiles fresh from
        // reloaded resources.
        PROGRAMS.values().forEach(ShaderProgram::close);
        PROGRAMS.clear();
        error = null;
    }

    /**
     * Frees the programs and the depth target. Registered renderers are not touched.
     */
    public static void close() {
        reload();
        if (worldDepth != null) {
            worldDepth.destroyBuffers();
            worldDepth = null;
        }
    }
}
