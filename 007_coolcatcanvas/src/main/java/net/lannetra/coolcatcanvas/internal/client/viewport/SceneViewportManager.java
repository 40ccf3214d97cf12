package net.lannetra.coolcatcanvas.internal.client.viewport;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Lifecycle of scene viewports. {@link #beginFrame} draws each recently used viewport's
 * texture, throttled to its refresh rate while it animates, skipped after 2s unused,
 * redrawn on change, and closed after any runtime failure. */
public final class SceneViewportManager {
    /** Viewports unused for longer than this (ms) are not redrawn. */
    private static final long IDLE = 2000L;
    /**
     * Packed light with block and sky light both at maximum (0xF000F0), so everything draws
     * unshaded by level light.
     */
    private static final int FULL_BRIGHT = 15728880;

    /**
     * Lets the texture manager hand out the framebuffer's colour attachment under the viewport's
     * texture id.
     */
    private static final class Target extends AbstractTexture {
        final TextureTarget target;
        long lastDrawn;
        float spun;
        /** Fitted extents of the content (horizontal reach, vertical rise under the pitch),
         * and the pitch they were computed for. */
        double reach, rise, fitFor = -1;

        Target(SceneViewport s) {
            // Has a depth buffer because the 3D pass depth-tests.
            target = new TextureTarget(s.width(), s.height(), true, Minecraft.ON_OSX);
            target.setClearColor(0, 0, 0, 0);
            target.setFilterMode(GlConst.GL_NEAREST);
        }

        @Override public int getId() { return target.getColorTextureId(); }
        public void load(ResourceManager m) {}
        public void releaseId() { target.destroyBuffers(); }
        public void close() { releaseId(); }
    }

    /** Ordered; the value is created lazily on a viewport's first draw and is null until then. */
    private static final Map<SceneViewport, @Nullable Target> TARGETS = new LinkedHashMap<>();
    /** Duplicate-id detection. */
    private static final Map<ResourceLocation, SceneViewport> BY_ID = new HashMap<>();

    private SceneViewportManager() {}

    /** Registers a viewport; its texture id must be unique. */
    public static void add(SceneViewport v) {
        // Checked before touching TARGETS, so a duplicate throws with both maps unchanged.
        if (BY_ID.putIfAbsent(v.texture(), v) != null)
            throw new IllegalArgumentException("Scene viewport " + v.texture() + " already exists");
        // Only a placeholder; no framebuffer or texture registration exists until the first draw
        // in beginFrame.
        TARGETS.put(v, null);
    }

    /** Unregisters a viewport and releases its texture if it was drawn. */
    public static void remove(SceneViewport v) {
        BY_ID.remove(v.texture());
        Target target = TARGETS.remove(v);
        // Only a drawn viewport was ever registered with the texture manager.
        if (target != null) Minecraft.getInstance().getTextureManager().release(v.texture());
    }

    /** true if viewport is drawn, false otherwise. */
    public static boolean drawn(SceneViewport viewport) { return TARGETS.get(viewport) != null; }

    public static int textureId(SceneViewport v) {
        Target target = TARGETS.get(v);
        // -1 until the first draw.
        return target == null ? -1 : target.getId();
    }

    public static void beginFrame(DeltaTracker deltaTracker) {
        if (TARGETS.isEmpty()) return;
        long now = System.currentTimeMillis();
        List<SceneViewport> dropped = null;
        var mc = Minecraft.getInstance();
        for (var entry : TARGETS.entrySet()) {
            SceneViewport v = entry.getKey();
            // Idle viewports keep showing their last texture.
            if (now - v.lastUsed() > IDLE) continue;
            Target t = entry.getValue();
            // Redraw only when something displayed can change: a content edit, a spin or animated content.
            boolean dirty = v.takeDirty();
            boolean animating = v.spin() != 0 || !v.entities().isEmpty() || !v.blockEntities().isEmpty();
            // Throttle example: a refresh rate of 20 allows at most one redraw per 50 ms (1000 /
            // 20, integer division).
            if (t != null && !dirty && (!animating || now - t.lastDrawn < 1000L / v.refreshRate())) continue;
            // Matrices are saved before setup so a failing draw can't leak them.
            RenderSystem.backupProjectionMatrix();
            var mv = RenderSystem.getModelViewStack();
            mv.pushMatrix();
            mv.identity();
            RenderSystem.applyModelViewMatrix();
            try {
                if (t == null) {
                    t = new Target(v);
                    entry.setValue(t);
                    mc.getTextureManager().register(v.texture(), t);
                    dirty = true; // first draw always
                }
                // A reach of 0 makes draw recompute the fit.
                if (dirty) t.reach = 0; // content changed: recompute the fit
                // Spin advances on real time, clamped so a freeze doesn't lurch it.
                if (t.lastDrawn != 0) t.spun += v.spin() * Math.min(now - t.lastDrawn, 250) / 1000f;
                t.lastDrawn = now;
                draw(v, t, deltaTracker.getGameTimeDeltaPartialTick(false));
            } catch (RuntimeException e) {
                CoolCatCanvas.LOGGER.error("Scene viewport {} failed and was closed", v.texture(), e);
                if (dropped == null) dropped = new ArrayList<>();
                // Closing waits until the loop over TARGETS has finished.
                dropped.add(v);
            } finally {
                // Flush always, so a failing draw leaves no batched geometry behind.
                mc.renderBuffers().bufferSource().endBatch();
                mv.popMatrix();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.restoreProjectionMatrix();
                // draw changes lighting and the bound framebuffer, so both are restored here for
                // the rest of the frame.
                Lighting.setupFor3DItems();
                mc.getMainRenderTarget().bindWrite(true);
            }
        }
        if (dropped != null) dropped.forEach(SceneViewport::close);
    }

    /** Draws one viewport into its target; the caller restores the render state. */
    private static void draw(SceneViewport v, Target t, float pt) {
        var mc = Minecraft.getInstance();
        int w = v.width(), h = v.height();
        // Clears to transparent, the clear colour set in Target.
        t.target.clear(Minecraft.ON_OSX);
        t.target.bindWrite(true);
        // Orthographic projection in target pixels, with y pointing down and depth running from
        // -1000 to 1000.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0, w, h, 0, -1000, 1000), VertexSorting.ORTHOGRAPHIC_Z);
        var bufferSource = mc.renderBuffers().bufferSource();

        // Orthographic fit: the pitch tilts the content, so fit its rotated extremes
        // into 0.485 of the target size each way.
        var aabb = v.bounds();
        var c = aabb.getCenter();
        double pitch = Math.toRadians(Math.abs(v.pitch()));
        // Recomputed when the pitch changes or after a content change. The initial fitFor of -1
        // never equals an absolute pitch.
        if (t.fitFor != pitch || t.reach <= 0) {
            // The floor also keeps the divisions in unit finite when there is no content.
            double reach = 0.25, rise = 0.25; // floor against near-zero content
            for (var pb : v.blocks())
                for (int i = 0; i < 8; i++) {
                    // The low three bits of i pick +0 or +1 on x, y and z, giving the block's 8
                    // corners relative to the centre.
                    double px = pb.pos().getX() + (i & 1) - c.x, pz = pb.pos().getZ() + ((i >> 2) & 1) - c.z;
                    double py = pb.pos().getY() + ((i >> 1) & 1) - c.y;
                    double r = Math.sqrt(px * px + pz * pz);
                    reach = Math.max(reach, r);
                    // Height of the corner after tilting by the pitch. Example at 30 degrees with
                    // r = 2 and py = 1: 1 * 0.866 + 2 * 0.5 = 1.866.
                    rise = Math.max(rise, Math.abs(py) * Math.cos(pitch) + r * Math.sin(pitch));
                }
            // Entities count in the same fit: reach = horizontal distance from the centre
            // plus a padded half-width; rise = the larger of their foot and head offsets.
            for (var pe : v.entities()) {
                // 1.42 rounds the square root of 2 (about 1.414) up, turning the half-width into
                // the half-diagonal of a square footprint so any yaw stays inside.
                double half = pe.entity().getBbWidth() / 2.0 * 1.42;
                double r = Math.sqrt((pe.pos().x - c.x) * (pe.pos().x - c.x) + (pe.pos().z - c.z) * (pe.pos().z - c.z)) + half;
                double py = Math.max(Math.abs(pe.pos().y - c.y), Math.abs(pe.pos().y + pe.entity().getBbHeight() - c.y));
                reach = Math.max(reach, r);
                rise = Math.max(rise, py * Math.cos(pitch) + r * Math.sin(pitch));
            }
            t.reach = reach;
            t.rise = rise;
            t.fitFor = pitch;
        }
        // Pixels per block. 0.485 per side leaves a 1.5% margin at each edge. Example: 128x128
        // with reach 2 and rise 1.5 gives min(62.08 / 2, 62.08 / 1.5) = 31.04, times zoom.
        float unit = (float) Math.min(w * 0.485 / t.reach, h * 0.485 / t.rise) * v.zoom();
        // A frame span, when given, sets the scale and centre instead of the fit.
        // With a field of view the camera is dollied back: to show the framed span across
        // the width, or otherwise to fit the reach and rise within 97% of the view.
        boolean span = v.frameSpan() > 0;
        // Example: width 128 with a span of 4 gives 32 pixels per block before zoom.
        float scale = span ? (float) (w / v.frameSpan()) * v.zoom() : unit;
        Vec3 at = span ? v.frameCentre() : c;
        float dolly = 0;
        if (v.fov() > 0) {
            // f is half the view height per unit of depth, and fx is the same for width. At fov 70
            // on a square target both are about 0.700.
            double f = Math.tan(Math.toRadians(v.fov()) / 2);
            double fx = f * w / h;
            // Span example: span 4 at f 0.7 gives 2 / 0.7, about 2.86 blocks. The fit case adds
            // reach so the distance is measured from the content's near edge, not its centre.
            dolly = span
                    ? (float) (v.frameSpan() / 2.0 / fx / v.zoom())
                    : (float) (Math.max(t.reach / fx, t.rise / f) / 0.97 / v.zoom() + t.reach);
        }

        // Text labels are drawn flat in GUI coordinates before the scene.
        if (!v.texts().isEmpty()) {
            PoseStack gui = new PoseStack();
            for (var pt2d : v.texts()) {
                gui.pushPose();
                gui.translate(pt2d.x(), pt2d.y(), 0);
                gui.scale(pt2d.scale(), pt2d.scale(), 1);
                mc.font.drawInBatch(pt2d.text(), 0, 0, pt2d.color(), false,
                        gui.last().pose(), bufferSource, Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
                gui.popPose();
            }
            bufferSource.endBatch(); // flush before the 3D pass
            // Text-only viewports are finished once the labels are drawn.
            if (v.blocks().isEmpty() && v.entities().isEmpty() && v.blockEntities().isEmpty()
                    && v.items().isEmpty() && v.sprites().isEmpty() && !v.hasGround()) return;
        }

        // Items are drawn in two groups: flat-lit models first, then block-lit models,
        // each flushed under its matching item lighting.
        if (!v.items().isEmpty()) {
            for (int pass = 0; pass < 2; pass++) {
                boolean lit = pass == 1;
                boolean any = false;
                PoseStack itemView = view(v, t, w, h, scale, at, dolly);
                for (var pi : v.items()) {
                    BakedModel model = mc.getItemRenderer().getModel(pi.stack(), mc.level, null, 0);
                    if (pi.stack().isEmpty() || model.usesBlockLight() != lit) continue;
                    any = true;
                    itemView.pushPose();
                    itemView.translate(pi.pos().x, pi.pos().y, pi.pos().z);
                    itemView.scale(pi.size(), pi.size(), pi.size());
                    mc.getItemRenderer().render(pi.stack(), ItemDisplayContext.GUI, false,
                            itemView, bufferSource, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, model);
                    itemView.popPose();
                }
                if (any) {
                    // Lighting takes effect when the batch is flushed, so it is set right before
                    // endBatch.
                    if (lit) Lighting.setupFor3DItems();
                    else Lighting.setupForFlatItems();
                    bufferSource.endBatch();
                }
            }
            // nothing else to draw: stop here
            if (v.blocks().isEmpty() && v.entities().isEmpty() && v.blockEntities().isEmpty()
                    && v.sprites().isEmpty() && !v.hasGround()) return;
        }

        // level lighting for blocks, block entities and entities
        PoseStack pose = view(v, t, w, h, scale, at, dolly);
        // The normal matrix is reset so normals skip the view rotation, keeping shading fixed as
        // the view spins.
        pose.last().normal().identity();
        Lighting.setupLevel();

        for (var pb : v.blocks()) {
            pose.pushPose();
            pose.translate(pb.pos().getX(), pb.pos().getY(), pb.pos().getZ());
            mc.getBlockRenderer().renderSingleBlock(pb.state(), pose, bufferSource,
                    FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        if (!v.blockEntities().isEmpty()) blockEntities(v, pose, bufferSource, pt);
        if (v.hasGround()) ground(v, pose, bufferSource);
        // Entities are rendered with the camera orientation turned half a turn around Y.
        var dispatcher = mc.getEntityRenderDispatcher();
        dispatcher.overrideCameraOrientation(new Quaternionf().rotateY((float) Math.PI));
        // no entity shadows in the viewport
        dispatcher.setRenderShadow(false);
        try {
            for (var pe : v.entities()) {
                pose.pushPose();
                pose.translate(pe.pos().x, pe.pos().y, pe.pos().z);
                pose.mulPose(Axis.YP.rotationDegrees(pe.yaw()));
                dispatcher.render(pe.entity(), 0, 0, 0, pe.entity().getYRot(), pt, pose, bufferSource, FULL_BRIGHT);
                pose.popPose();
            }
        } finally {
            // The dispatcher is the game's shared one, so shadows are turned back on even if
            // rendering throws.
            dispatcher.setRenderShadow(true);
        }
        // Flushed before the sprites, which draw immediately and depth-test against this finished
        // scene.
        bufferSource.endBatch();

        // textured sprites are drawn last, over the finished scene
        if (!v.sprites().isEmpty()) sprites(v, pose);
    }

    /** Draws each sprite as a textured quad centred on its position: either camera-facing
     * and rotated by its roll, or standing upright around the vertical axis. Depth-tested
     * against the scene without writing depth. */
    private static void sprites(SceneViewport v, PoseStack pose) {
        var m = pose.last().pose();
        // the view basis: right/up are the rows of the view matrix
        Vector3f right = new Vector3f(m.m00(), m.m10(), m.m20()).normalize();
        Vector3f up = new Vector3f(m.m01(), m.m11(), m.m21()).normalize();
        RenderSystem.enableBlend();
        // colour blends additively by source alpha; destination alpha is kept
        RenderSystem.blendFuncSeparate(SourceFactor.SRC_ALPHA, DestFactor.ONE,
                SourceFactor.ZERO, DestFactor.ONE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515); // GL_LEQUAL
        // Sprites don't write depth, so they never hide each other; culling is off so both faces
        // show.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        try {
            for (var s : v.sprites()) {
                // half-extents of the quad along its width (r) and height (u)
                Vector3f r, u;
                if (s.upright()) {
                    // horizontal part of the view's right axis, world up as the height axis
                    Vector3f ry = new Vector3f(right.x, 0, right.z);
                    if (ry.lengthSquared() < 1e-6f) ry.set(1, 0, 0); // degenerate: looking straight up or down
                    r = ry.normalize().mul(s.width() / 2f);
                    u = new Vector3f(0, s.height() / 2f, 0);
                } else {
                    // camera-facing, rotated in the view plane by the roll
                    double a = Math.toRadians(s.roll());
                    float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
                    // Rotates the basis pair within the view plane. Example: at roll 90, r runs
                    // along up and u along minus right.
                    r = new Vector3f(right).mul(ca).add(new Vector3f(up).mul(sa)).mul(s.width() / 2f);
                    u = new Vector3f(up).mul(ca).sub(new Vector3f(right).mul(sa)).mul(s.height() / 2f);
                }
                float cx = (float) s.pos().x, cy = (float) s.pos().y, cz = (float) s.pos().z;
                int argb = s.argb();
                RenderSystem.setShaderTexture(0, s.texture());
                var buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                buffer.addVertex(m, cx - r.x - u.x, cy - r.y - u.y, cz - r.z - u.z).setUv(0, 1).setColor(argb);
                buffer.addVertex(m, cx + r.x - u.x, cy + r.y - u.y, cz + r.z - u.z).setUv(1, 1).setColor(argb);
                buffer.addVertex(m, cx + r.x + u.x, cy + r.y + u.y, cz + r.z + u.z).setUv(1, 0).setColor(argb);
                buffer.addVertex(m, cx - r.x + u.x, cy - r.y + u.y, cz - r.z + u.z).setUv(0, 0).setColor(argb);
                // One draw per sprite because each may bind a different texture.
                BufferUploader.drawWithShader(buffer.buildOrThrow());
            }
        } finally {
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    private static void blockEntities(SceneViewport v, PoseStack pose,
                                      MultiBufferSource bufferSource, float pt) {
        var mc = Minecraft.getInstance();
        for (var pb : v.blockEntities()) {
            BlockEntityRenderer r = mc.getBlockEntityRenderDispatcher().getRenderer(pb.blockEntity());
            if (r == null) continue; // no renderer: skip it
            pose.pushPose();
            pose.translate(pb.pos().getX(), pb.pos().getY(), pb.pos().getZ());
            r.render(pb.blockEntity(), pt, pose, bufferSource, FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    /**
     * Plain texture, so fill and grid colours come from the vertex colour alone.
     */
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("coolcatcanvas", "textures/misc/white.png");
    private static final ResourceLocation SHADOW = ResourceLocation.withDefaultNamespace("textures/misc/shadow.png");

    /** Flat ground around the content bounds, widened by the configured cells: an optional
     * fill quad, an optional one-block grid of lines and optional soft shadows under the
     * entities, all in the translucent entity pass. */
    private static void ground(SceneViewport v, PoseStack pose, MultiBufferSource bufferSource) {
        float y = (float) v.groundY();
        int margin = v.groundCells();
        int line = v.groundColor();
        var box = v.bounds();
        // Snapped to whole blocks so grid lines sit on block edges. The 1e-4 nudge keeps float
        // noise from adding a block. Example: minX 1.99995 and maxX 5.00005 give 2 and 5, then 1
        // and 6 with a margin of 1.
        float minX = (float) Math.floor(box.minX + 1e-4) - margin, maxX = (float) Math.ceil(box.maxX - 1e-4) + margin;
        float minZ = (float) Math.floor(box.minZ + 1e-4) - margin, maxZ = (float) Math.ceil(box.maxZ - 1e-4) + margin;
        var last = pose.last();
        // Colours are ARGB. The unsigned shift reads the alpha byte correctly even when the int is
        // negative.
        int fill = v.groundFloor();
        // skip a fully transparent fill
        if ((fill >>> 24) != 0)
            flat(bufferSource.getBuffer(RenderType.entityTranslucent(WHITE)), last,
                    minX, minZ, maxX, maxZ, y, fill);
        if ((line >>> 24) != 0) {
            // grid lines sit just above the plane (0.001), shadows slightly higher (0.002)
            float half = 0.03f; // line half-width
            var grid = bufferSource.getBuffer(RenderType.entityTranslucent(WHITE));
            // One line per whole coordinate from min to max, with the tolerance keeping the last
            // one. Example: -1 to 3 gives 5 lines. Edge lines are clamped to half width.
            for (float gx = minX; gx <= maxX + 1e-4f; gx += 1)
                flat(grid, last, Math.max(minX, gx - half), minZ, Math.min(maxX, gx + half), maxZ, y + 0.001f, line);
            for (float gz = minZ; gz <= maxZ + 1e-4f; gz += 1)
                flat(grid, last, minX, Math.max(minZ, gz - half), maxX, Math.min(maxZ, gz + half), y + 0.001f, line);
        }
        if (v.groundShadows()) {
            var shadow = bufferSource.getBuffer(RenderType.entityTranslucent(SHADOW));
            for (var pe : v.entities()) {
                // Shadow half-size is at least 0.3 blocks. Alpha 0x50 is about 31%.
                float s = Math.max(0.3f, pe.entity().getBbWidth() * 0.65f), px = (float) pe.pos().x, pz = (float) pe.pos().z;
                flat(shadow, last, px - s, pz - s, px + s, pz + s, y + 0.002f, 0x50FFFFFF);
            }
        }
    }

    /** One up-facing (+Y) quad at height y, full-bright, without overlay. */
    private static void flat(VertexConsumer c, PoseStack.Pose last, float minX, float minZ, float maxX, float maxZ, float y, int argb) {
        // The UVs span the whole quad, so the texture is stretched once across it.
        c.addVertex(last, minX, y, minZ).setColor(argb).setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(last, 0, 1, 0);
        c.addVertex(last, minX, y, maxZ).setColor(argb).setUv(0, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(last, 0, 1, 0);
        c.addVertex(last, maxX, y, maxZ).setColor(argb).setUv(1, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(last, 0, 1, 0);
        c.addVertex(last, maxX, y, minZ).setColor(argb).setUv(1, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(last, 0, 1, 0);
    }

    /** Builds the viewport's camera pose: a perspective orbit when a field of view is set,
     * otherwise a scaled orthographic view centred in the target. */
    private static PoseStack view(SceneViewport v, Target t, int w, int h, float unit, Vec3 c, float dolly) {
        var pose = new PoseStack();
        // Near plane 0.05, far plane 1000.
        if (v.fov() > 0) {
            // free camera: perspective projection, dollied back and orbiting the centre
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setPerspective((float) Math.toRadians(v.fov()), (float) w / h, 0.05f, 1000f),
                    VertexSorting.DISTANCE_TO_ORIGIN);
            // Pose operations apply to vertices in reverse order: move the centre to the origin,
            // yaw, pitch, then push away along -Z by dolly.
            pose.translate(0, 0, -dolly);
            pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(v.pitch()));
            pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-(v.yaw() + t.spun)));
            pose.translate(-c.x, -c.y, -c.z);
            return pose;
        }
        pose.translate(w / 2f, h / 2f, 0);
        pose.scale(unit, unit, -unit);
        pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(180)); // GUI y points down: turn the scene upright
        pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-v.pitch()));
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(v.yaw() + t.spun + 180));
        pose.translate(-c.x, -c.y, -c.z);
        return pose;
    }

    /** Refreshes every registered viewport after a resource reload. */
    public static void onResourceReload() {
        TARGETS.forEach((v, t) -> v.refresh());
    }

    /**
     * Only drawn viewports have a Target to close.
     */
    public static void close() {
        TARGETS.values().forEach(t -> {
            if (t != null) t.close();
        });
        TARGETS.clear();
        BY_ID.clear();
    }
}
