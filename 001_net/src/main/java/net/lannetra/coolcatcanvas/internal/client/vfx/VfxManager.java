package net.lannetra.coolcatcanvas.internal.client.vfx;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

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
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.lannetra.coolcatcore.api.event.v2.client.ClientPlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientTickEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicUniformStorage;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/**
 * A small shared particle pool, short-lived world shapes and the {@code vfx/quad} draw.
 *
 * <p>Past {@value #MAX} particles, new spawns are dropped. Everything moves on the client tick
 * and renders interpolated at the frame.
 *
 * <p>Quads land in one buffer per {@link VfxBatch}; the pipeline depends only on the blend and the
 * shader, so the batches group into a handful of draws for the whole pool. Colors and sizes are
 * baked CPU-side.
 */
public final class VfxManager {

    private static final float NEAR_PLANE = 0.05F;

    private static final ResourceLocation SHADER = CoolCatCanvas.rl("vfx/quad");

    /**
     * Insertion order keeps renderers running in the order they were registered.
     */
    private static final Map<ResourceLocation, VfxRenderer> RENDERERS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, VfxEffect> EFFECTS = new HashMap<>();

    /** Short-lived world shapes (beams and flashes), each fading out over its ticks. */
    private static final List<Shape> SHAPES = new ArrayList<>();

    private static final RandomSource RANDOM = RandomSource.create();

    /** The pool's capacity; the arrays below are sized for it up front. */
    private static final int MAX = 16384;

    // Parallel arrays: a particle is "the i-th entry of every array". Positions are in world space
    // as doubles; only the camera-relative conversions happen at draw time.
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

    /** Per-spec HSV endpoints, so an hsv pair never re-converts while it lives. Identity-keyed. */
    private static final Map<ParticleSpec, float[]> HSV = new IdentityHashMap<>();

    private static final VfxCamera CAMERA = new VfxCamera();
    private static final Map<BatchKey, VfxBatch> BATCHES = new HashMap<>();
    private static final List<VfxBatch> USED = new ArrayList<>();
    /** The batches that actually drew this frame, by index: the positions the uniform block and its run table name. */
    private static final List<VfxBatch> DRAWN = new ArrayList<>();
    /** Contiguous vertex ranges of the frame's buffer, each drawn with one batch's state. */
    private static final List<Run> RUNS = new ArrayList<>();
    private static long[] sortKeys = new long[256];
    private static VfxBatch[] sortBatches = new VfxBatch[256];
    private static int[] sortQuads = new int[256];

    /** Pipelines by the blend and shader that shaped them, cleared on reload. */
    private static final Map<VfxMaterial, RenderPipeline> PIPELINES = new HashMap<>();

    private static final FrameImpl FRAME = new FrameImpl();

    private static @Nullable ByteBufferBuilder bytes;
    private static @Nullable DynamicUniformStorage<VfxUniform> uniforms;

    private static @Nullable String error;

    private VfxManager() {
    }

    public static void init() {
        ClientTickEvents.END.register(VfxManager::tick);
        ClientPlayerEvents.LEAVE.register(player -> {
            clearParticles();
            SHAPES.clear();
        });
    }

    // ---- renderers -----------------------------------------------------------------------------

    public static void register(ResourceLocation id, VfxRenderer renderer) {
        RENDERERS.put(id, renderer);
    }

    public static void unregister(ResourceLocation id) {
        RENDERERS.remove(id);
    }

    // ---- effects -------------------------------------------------------------------------------

    /** Registers an effect. */
    public static void registerEffect(ResourceLocation id, VfxEffect effect) {
        EFFECTS.put(id, effect);
    }

    /** Unregisters an effect. */
    public static void unregisterEffect(ResourceLocation id) {
        EFFECTS.remove(id);
    }

    /**
     * Plays a registered effect by id in the client level.
     *
     * @return {@code false} when the id is not registered or there is no client level.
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
            // A throwing effect is logged but still counts as played, so the return value only
            // reports lookup and level.
            effect.play(level, params);
        } catch (RuntimeException e) {
            CoolCatCanvas.LOGGER.error("World effect {} failed", id, e);
        }
        return true;
    }

    // ---- particles -----------------------------------------------------------------------------

    /**
     * Spawns one particle at the given point with the given velocity (blocks/tick), or drops it if
     * there is no client level or the pool is full.
     */
    public static void spawn(ParticleSpec particle, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
        // Spawns past capacity, or with no level, are dropped silently.
        if (count >= MAX || Minecraft.getInstance().level == null) {
            return;
        }
        int i = count++;
        spec[i] = particle;
        // Setting the old position equal to the current one keeps the first frame from
        // interpolating out of a stale slot.
        ox[i] = px[i] = x;
        oy[i] = py[i] = y;
        oz[i] = pz[i] = z;
        vx[i] = (float) velocityX;
        vy[i] = (float) velocityY;
        vz[i] = (float) velocityZ;
        // Starting oldRoll at roll means there is no spin interpolation before the first tick.
        oldRoll[i] = roll[i] = particle.randomRoll() ? RANDOM.nextFloat() * Mth.TWO_PI : 0.0F;
        spinSign[i] = RANDOM.nextBoolean() ? 1.0F : -1.0F;
        age[i] = 0;
        // The random range is inclusive on both ends. For example, min 10 and max 20 give 10 to 20
        // ticks. This relies on maxLifetime being at least minLifetime.
        lifetime[i] = particle.minLifetime() + RANDOM.nextInt(particle.maxLifetime() - particle.minLifetime() + 1);
    }

    /** The number of particles the pool currently holds. */
    public static int particleCount() {
        return count;
    }

    /** Drops every particle. */
    public static void clearParticles() {
        // Nothing but the live range holds a reference, so only that range needs clearing.
        Arrays.fill(spec, 0, count, null);
        count = 0;
    }

    // ---- simulation (20Hz, main thread) --------------------------------------------------------

    private static void tick(Minecraft minecraft) {
        // Losing the level empties both the pool and the shapes, even if the leave event never
        // fires.
        if (minecraft.level == null) {
            if (count > 0) {
                clearParticles();
            }
            SHAPES.clear();
            return;
        }
        // While paused, nothing ages or moves, and render keeps drawing the last state.
        if (minecraft.isPaused()) {
            return;
        }
        for (int i = 0; i < count; i++) {
            if (++age[i] >= lifetime[i]) {
                // The swap-remove moves the last particle into slot i. Decrementing i makes the
                // loop visit that moved particle in the same tick instead of skipping it. Pool
                // order is not preserved.
                remove(i--);
                continue;
            }
            ParticleSpec spec = VfxManager.spec[i];
            // The old position is stored before moving so render can interpolate between the last
            // two ticks.
            ox[i] = px[i];
            oy[i] = py[i];
            oz[i] = pz[i];
            // Gravity is added before drag, and the position then moves by the dragged velocity.
            // For example, gravity 0.04, drag 0.98 and vy 0 give vy = -0.0392, and the particle
            // drops 0.0392.
            vy[i] -= spec.gravity();
            float friction = spec.drag();
            vx[i] *= friction;
            vy[i] *= friction;
            vz[i] *= friction;
            px[i] += vx[i];
            py[i] += vy[i];
            pz[i] += vz[i];
            oldRoll[i] = roll[i];
            // The spin rate is read from the curve at the age fraction. The sign is fixed per
            // particle at spawn.
            roll[i] += spec.spin().at((float) age[i] / lifetime[i]) * spinSign[i];
        }
        // Shapes age after particles. A shape with ticks 1 survives exactly one tick.
        SHAPES.removeIf(s -> ++s.age >= s.ticks);
    }

    private static void remove(int i) {
        // This fills slot i with the last live particle. The caller must look at slot i again.
        // Clearing spec[last] keeps every slot at or past count free of references.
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

    // ---- shapes --------------------------------------------------------------------------------

    /** Adds a beam between two points that narrows and fades out over {@code ticks}. */
    public static void addBeam(VfxMaterial material, Vec3 from, Vec3 to, float width, int argb, int ticks) {
        if (Minecraft.getInstance().level != null) {
            // ticks is at least 1, so the age fraction in gatherShapes never divides by zero.
            SHAPES.add(new Shape(material, from, to, Curve.constant(width), argb, Math.max(1, ticks), Kind.BEAM));
        }
    }

    /** Adds a flash at a point, camera-facing or lying flat on the ground, fading out over {@code ticks}. */
    public static void addFlash(VfxMaterial material, Vec3 position, Curve size, int argb, int ticks, boolean onGround) {
        if (Minecraft.getInstance().level != null) {
            SHAPES.add(new Shape(material, position, position, size, argb, Math.max(1, ticks),
                    onGround ? Kind.GROUND : Kind.FLASH));
        }
    }

    private enum Kind {BEAM, FLASH, GROUND}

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

    public static void levelView(Matrix4fc view) {
        CAMERA.levelView(view);
    }

    // ---- render (every frame) ------------------------------------------------------------------

    public static void render(CameraRenderState camera, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // A renderer counts too: it draws without asking this pool, so a particle-less frame with
        // custom effects on screen still reaches the batch walk below.
        if (error != null || level == null || count == 0 && SHAPES.isEmpty() && RENDERERS.isEmpty()) {
            return;
        }
        try {
            float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
            CAMERA.set(camera);
            FRAME.level = level;
            FRAME.partialTick = partialTick;
            // Wrapped every hour so the float time keeps its precision.
            FRAME.time = (float) (GameClock.seconds() % 3600.0);

            gatherParticles(partialTick);
            gatherShapes(partialTick);

            for (Map.Entry<ResourceLocation, VfxRenderer> renderer : RENDERERS.entrySet()) {
                try {
                    renderer.getValue().render(FRAME);
                } catch (RuntimeException e) {
                    CoolCatCanvas.LOGGER.error("World effect renderer {} failed and was removed", renderer.getKey(), e);
                    // Renderers after the failing one skip this frame only.
                    RENDERERS.remove(renderer.getKey());
                    // The map changed under the iteration; the rest render again next frame.
                    break;
                }
            }

            draw(minecraft);
        } catch (RuntimeException e) {
            fail("Failed to draw world effects", e);
        } finally {
            // Quads of a skipped frame must die here, or they pile onto the next one.
            for (VfxBatch batch : USED) {
                batch.clear();
            }
            USED.clear();
            DRAWN.clear();
            RUNS.clear();
            FRAME.level = null;
        }
    }

    private static VfxBatch batch(VfxMaterial material) {
        return batch(material, VfxLayer.DEFAULT);
    }

    private static VfxBatch batch(VfxMaterial material, VfxLayer layer) {
        VfxBatch batch = BATCHES.computeIfAbsent(new BatchKey(material, layer),
                key -> new VfxBatch(key.material, key.layer, CAMERA));
        // The used flag keeps each batch in USED at most once per frame, however many quads route
        // to it.
        if (!batch.used) {
            batch.used = true;
            USED.add(batch);
        }
        return batch;
    }

    // ---- gather --------------------------------------------------------------------------------

    private static void gatherParticles(float partialTick) {
        VfxBatch batch = null;
        ParticleSpec lastSpec = null;
        for (int i = 0; i < count; i++) {
            ParticleSpec spec = VfxManager.spec[i];
            // age stays below lifetime after a tick, so t normally stays under 1. The min only
            // guards the edge. For example, age 5, partial 0.5 and lifetime 20 give t = 0.275.
            float t = Math.min(1.0F, (age[i] + partialTick) / lifetime[i]);
            float size = spec.size().at(t);
            float opacity = Mth.clamp(spec.opacity().at(t), 0.0F, 1.0F);
            if (size <= 0.0F || opacity <= 0.003F) {
                continue;
            }
            // Consecutive particles of the same spec object reuse the batch without a map lookup.
            if (spec != lastSpec) {
                lastSpec = spec;
                batch = batch(spec.material());
            }
            int argb = ARGB.color(Math.round(opacity * 255.0F), color(spec, t));
            float x = CAMERA.relX(Mth.lerp(partialTick, ox[i], px[i]));
            float y = CAMERA.relY(Mth.lerp(partialTick, oy[i], py[i]));
            float z = CAMERA.relZ(Mth.lerp(partialTick, oz[i], pz[i]));
            if (spec.shape() == ParticleSpec.Shape.SPARK) {
                float stretch = spec.stretch();
                float dx = vx[i] * stretch;
                float dy = vy[i] * stretch;
                float dz = vz[i] * stretch;
                // A spark is drawn as a beam trailing back along its stretched velocity. A
                // near-zero velocity falls through to a plain billboard.
                if (dx * dx + dy * dy + dz * dz > 1e-6F) {
                    batch.beamRelative(x - dx, y - dy, z - dz, x, y, z, size * 2.0F, argb, argb);
                    continue;
                }
            }
            batch.billboardRelative(x, y, z, size, Mth.lerp(partialTick, oldRoll[i], roll[i]), argb);
        }
    }

    /**
     * The particle's color at age fraction {@code t}. A single color costs a branch; the pair is
     * interpolated in hsv so a gradient stays vivid instead of muddying through grey.
     */
    private static int color(ParticleSpec spec, float t) {
        if (spec.startColor() == spec.endColor()) {
            return spec.startColor();
        }
        // The cache is keyed by identity. Two equal specs built separately each get their own
        // entry, and both endpoints convert only once per spec object.
        float[] hsv = HSV.computeIfAbsent(spec, s -> {
            float[] endpoints = new float[6];
            toHsv(s.startColor(), endpoints, 0);
            toHsv(s.endColor(), endpoints, 3);
            // If an endpoint has near-zero saturation, it borrows the other endpoint's hue, so the
            // gradient only changes lightness and saturation. If both are grey, both hues stay 0.
            if (endpoints[1] < 0.001F) {
                endpoints[0] = endpoints[3]; // pure grey carries no hue of its own
            }
            if (endpoints[4] < 0.001F) {
                endpoints[3] = endpoints[0];
            }
            // This shifts one endpoint by a whole turn so the lerp crosses the short arc. For
            // example, hues 0.9 to 0.1 become 0.9 to 1.1, and the midpoint 1.0 wraps to hue 0.0.
            if (endpoints[3] - endpoints[0] > 0.5F) {
                endpoints[0] += 1.0F; // lerp the short way around the hue wheel
            } else if (endpoints[0] - endpoints[3] > 0.5F) {
                endpoints[3] += 1.0F;
            }
            return endpoints;
        });
        t = spec.colorEasing().applyClamped(t);
        float h = Mth.lerp(t, hsv[0], hsv[3]);
        // Subtracting the floor brings a hue pushed past 1 by the wrap back into [0, 1).
        return Mth.hsvToRgb(h - Mth.floor(h), Mth.lerp(t, hsv[1], hsv[4]), Mth.lerp(t, hsv[2], hsv[5])) & 0xFFFFFF;
    }

    private static void toHsv(int argb, float[] out, int at) {
        float r = (argb >> 16 & 0xFF) / 255.0F;
        float g = (argb >> 8 & 0xFF) / 255.0F;
        float b = (argb & 0xFF) / 255.0F;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float span = max - min;
        float hue = 0.0F;
        if (span > 1e-6F) {
            if (max == r) {
                // With red as the max, this can go negative; the wrap below adds 1. For example,
                // r=1, g=0, b=0.5 gives -0.5/6, about -0.083, which becomes 0.917.
                hue = ((g - b) / span) % 6.0F;
            } else if (max == g) {
                hue = (b - r) / span + 2.0F;
            } else {
                hue = (r - g) / span + 4.0F;
            }
            hue /= 6.0F;
            if (hue < 0.0F) {
                hue += 1.0F;
            }
        }
        out[at] = hue;
        // A black color has max 0, so saturation is set to 0 here rather than dividing by zero.
        out[at + 1] = max <= 0.0F ? 0.0F : span / max;
        out[at + 2] = max;
    }

    private static void gatherShapes(float partialTick) {
        for (Shape shape : SHAPES) {
            float t = Math.min(1.0F, (shape.age + partialTick) / shape.ticks);
            // Alpha falls off quadratically. At t = 0.5 it is 75% of the start value.
            float fade = 1.0F - t * t;
            int argb = ARGB.color(Math.round(ARGB.alpha(shape.argb) * fade), shape.argb);
            VfxBatch batch = batch(shape.material);
            switch (shape.kind) {
                // A beam uses only the curve's start value and narrows to 40% of it by t = 1.
                case BEAM -> batch.beam(shape.from, shape.to, shape.size.start() * (1.0F - t * 0.6F), argb);
                case FLASH -> batch.billboard(shape.from.x, shape.from.y, shape.from.z, shape.size.at(t), 0.0F, argb);
                case GROUND -> batch.flat(shape.from.x, shape.from.y, shape.from.z, shape.size.at(t), 0.0F, argb);
            }
        }
    }

    // ---- draw ----------------------------------------------------------------------------------

    private static void draw(Minecraft minecraft) {
        // This skips the frame before any buffer or uniform storage is created, and keeps
        // buildOrThrow from ever seeing an empty mesh.
        if (USED.stream().allMatch(batch -> batch.quads() == 0)) {
            return;
        }
        RenderTarget main = minecraft.getMainRenderTarget();
        // The shader reads the world's depth for soft intersections.
        GpuTextureView depth = main.getDepthTextureView();
        if (depth == null) {
            return;
        }
        if (bytes == null) {
            // Initial room for 4096 vertices of this format.
            bytes = new ByteBufferBuilder(4096 * DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize());
        }
        if (uniforms == null) {
            uniforms = new DynamicUniformStorage<>("CoolCatLib world effects UBO", VfxUniform.SIZE, 8);
        }

        BufferBuilder buffer = new BufferBuilder(bytes, VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR);
        // List.sort is stable, so batches within one layer keep the order they were first used
        // this frame.
        USED.sort(Comparator.comparingInt(batch -> batch.layer.order()));
        int vertex = 0;
        // Layers draw in order. Within a layer, the non-additive quads go first (sorted far-to-near
        // if any batch of the layer asks for it), then the additive ones.
        for (int start = 0; start < USED.size(); ) {
            int layer = USED.get(start).layer.order();
            int end = start;
            boolean sorted = false;
            while (end < USED.size() && USED.get(end).layer.order() == layer) {
                sorted |= USED.get(end++).layer.sorted();
            }
            // Additive blending does not depend on order, so only the non-additive quads are ever
            // depth-sorted.
            vertex = sorted ? emitSorted(buffer, start, end, vertex)
                    : emitInOrder(buffer, start, end, false, vertex);
            vertex = emitInOrder(buffer, start, end, true, vertex);
            start = end;
        }

        TextureManager textures = minecraft.getTextureManager();
        // These arrays are indexed by drawn index, the same index each Run stores, so run.batch
        // picks the pipeline, uniform slice and texture together.
        VfxUniform[] blocks = new VfxUniform[DRAWN.size()];
        GpuTextureView[] views = new GpuTextureView[DRAWN.size()];
        RenderPipeline[] pipelines = new RenderPipeline[DRAWN.size()];
        for (int i = 0; i < blocks.length; i++) {
            VfxBatch batch = DRAWN.get(i);
            VfxUniform uniform = batch.uniform;
            uniform.view.set(CAMERA.view);
            uniform.near = NEAR_PLANE;
            uniform.far = CAMERA.far;
            uniform.softness = batch.material.softness();
            uniform.luminanceAlpha = batch.material.blend().luminanceAlpha() ? 1.0F : 0.0F;
            uniform.time = FRAME.time;
            blocks[i] = uniform;
            views[i] = textures.getTexture(batch.material.texture()).getTextureView();
            pipelines[i] = pipeline(batch.material);
        }

        GpuSampler linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        try (MeshData mesh = buffer.buildOrThrow()) {
            GpuBuffer vertices = DefaultVertexFormat.POSITION_TEX_COLOR.uploadImmediateVertexBuffer(mesh.vertexBuffer());
            // slices[i] is the uploaded copy of blocks[i], so it lines up with DRAWN and the run
            // indices.
            GpuBufferSlice[] slices = uniforms.writeUniforms(blocks);
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "CoolCatLib world effects", main.getColorTextureView(), OptionalInt.empty(), null, OptionalDouble.empty())) {
                for (Run run : RUNS) {
                    int i = run.batch;
                    pass.setPipeline(pipelines[i]);
                    RenderSystem.bindDefaultUniforms(pass);
                    pass.setUniform("VfxInfo", slices[i]);
                    pass.bindTexture("Sampler0", views[i], DRAWN.get(i).material.smooth() ? linear : nearest);
                    pass.bindTexture("DepthSampler", depth, nearest);
                    pass.setVertexBuffer(0, vertices);
                    pass.draw(run.firstVertex, run.vertices);
                }
            }
        }
    }

    private static int emitInOrder(BufferBuilder buffer, int start, int end, boolean additive, int vertex) {
        for (int b = start; b < end; b++) {
            VfxBatch batch = USED.get(b);
            // == and != have equal precedence and group left to right, so this reads (blend ==
            // ADDITIVE) != additive. It skips batches whose additivity does not match this pass.
            if (batch.quads() == 0 || batch.material.blend() == VfxBlend.ADDITIVE != additive) {
                continue;
            }
            batch.emit(buffer);
            int count = batch.quads() * VfxBatch.VERTICES_PER_QUAD;
            RUNS.add(new Run(drawnIndex(batch), vertex, count));
            vertex += count;
        }
        return vertex;
    }

    /**
     * Writes one layer's non-additive quads far-to-near.
     */
    private static int emitSorted(BufferBuilder buffer, int start, int end, int vertex) {
        int n = 0;
        for (int b = start; b < end; b++) {
            VfxBatch batch = USED.get(b);
            if (batch.material.blend() == VfxBlend.ADDITIVE) {
                continue;
            }
            for (int q = 0; q < batch.quads(); q++) {
                // Scratch arrays double when full and never shrink, so later frames reuse them.
                if (n == sortKeys.length) {
                    sortKeys = Arrays.copyOf(sortKeys, n * 2);
                    sortBatches = Arrays.copyOf(sortBatches, n * 2);
                    sortQuads = Arrays.copyOf(sortQuads, n * 2);
                }
                // Distance in the high bits, index in the low: one primitive sort orders them all.
                sortKeys[n] = (long) Float.floatToRawIntBits(batch.distanceSquared(q)) << 32 | n;
                sortBatches[n] = batch;
                sortQuads[n] = q;
                n++;
            }
        }
        Arrays.sort(sortKeys, 0, n);
        Run run = null;
        for (int i = n - 1; i >= 0; i--) { // descending: far quads go down first
            // The int cast keeps only the low 32 bits, which is the slot written as n above.
            int slot = (int) sortKeys[i];
            VfxBatch batch = sortBatches[slot];
            batch.emit(buffer, sortQuads[slot]);
            int index = drawnIndex(batch);
            // Quads from the same batch that end up next to each other in depth order extend one
            // run. So the number of draws equals the number of batch switches along the sorted
            // order.
            if (run != null && run.batch == index) {
                run.vertices += VfxBatch.VERTICES_PER_QUAD;
            } else {
                run = new Run(index, vertex, VfxBatch.VERTICES_PER_QUAD);
                RUNS.add(run);
            }
            vertex += VfxBatch.VERTICES_PER_QUAD;
        }
        // Batch references in the scratch array are dropped so it holds nothing between frames.
        Arrays.fill(sortBatches, 0, n, null);
        return vertex;
    }

    /**
     * The drawn index is the batch's first-emit order within this frame. A negative value means it
     * has not drawn yet.
     */
    private static int drawnIndex(VfxBatch batch) {
        if (batch.drawnIndex < 0) {
            batch.drawnIndex = DRAWN.size();
            DRAWN.add(batch);
        }
        return batch.drawnIndex;
    }

    // ---- pipelines -----------------------------------------------------------------------------

    /** A batch's place in the frame: the material it draws with in the layer it draws in. */
    private record BatchKey(VfxMaterial material, VfxLayer layer) {
    }

    /** One per-uniform-index draw over a contiguous range of the frame's buffer. */
    private static final class Run {
        final int batch;
        final int firstVertex;
        int vertices;

        Run(int batch, int firstVertex, int vertices) {
            this.batch = batch;
            this.firstVertex = firstVertex;
            this.vertices = vertices;
        }
    }

    private static RenderPipeline pipeline(VfxMaterial material) {
        VfxBlend blend = material.blend();
        ResourceLocation shader = material.shader() == null ? SHADER : material.shader();
        // Softness and luminance are uniforms; only the blend and shader shape the pipeline.
        VfxMaterial key = new VfxMaterial(SHADER, blend, 0.0F, shader);
        RenderPipeline cached = PIPELINES.get(key);
        if (cached != null) {
            return cached;
        }
        RenderPipeline pipeline = RenderPipeline
                .builder()
                .withLocation(CoolCatCanvas.rl("pipeline/vfx_" + blend.name().toLowerCase(Locale.ROOT)
                        + "_" + shader.getNamespace() + "_" + shader.getPath().replace('/', '_')))
                .withVertexShader(SHADER)
                .withFragmentShader(shader)
                .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                .withUniform("VfxInfo", UniformType.UNIFORM_BUFFER)
                .withSampler("Sampler0")
                .withSampler("DepthSampler")
                .withColorTargetState(new ColorTargetState(blend.function()))
                .withCull(false)
                .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.TRIANGLES)
                .build();
        CompiledRenderPipeline compiled = RenderSystem.getDevice().precompilePipeline(pipeline);
        // A pipeline that fails validation is not cached. Once render's catch sets error, nothing
        // draws until reload clears it.
        if (!compiled.isValid()) {
            // Caught by render, which turns world effects off until the next reload.
            throw new IllegalStateException("The world effects shader " + shader + " failed to compile or link (see the log above)");
        }
        PIPELINES.put(key, pipeline);
        return pipeline;
    }

    private static void fail(String problem, RuntimeException e) {
        // A non-null error makes render return immediately on every later frame.
        error = problem + ": " + e.getMessage();
        CoolCatCanvas.LOGGER.error("{}; world effects are off until resources reload", problem, e);
    }

    // ---- frame / lifecycle ---------------------------------------------------------------------

    /** Advances the uniform storage to the next frame. */
    public static void endFrame() {
        if (uniforms != null) {
            uniforms.endFrame();
        }
    }

    public static void reload() {
        PIPELINES.clear();
        error = null; // a fixed shader gets a fresh try
    }

    /**
     * Buffers made lazily in draw are freed here and recreated by the next draw.
     */
    public static void close() {
        PIPELINES.clear();
        if (bytes != null) {
            bytes.close();
            bytes = null;
        }
        if (uniforms != null) {
            uniforms.close();
            uniforms = null;
        }
    }

    /**
     * One frame object is reused every frame. level is null outside render.
     */
    private static final class FrameImpl implements VfxFrame {
        @Nullable ClientLevel level;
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
            // A new Vec3 is created on every call.
            return new Vec3(CAMERA.x, CAMERA.y, CAMERA.z);
        }

        @Override
        public VfxDraw draw(VfxMaterial material, VfxLayer layer) {
            return batch(material, layer);
        }
    }
}
