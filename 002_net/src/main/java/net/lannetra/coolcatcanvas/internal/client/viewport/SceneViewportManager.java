/*
 * Renders each registered SceneViewport into its own offscreen colour and depth textures and
 * registers them with the texture manager under the viewport's texture id, so they can be drawn
 * like any other texture. add and remove keep two static maps in step. beginFrame creates a Target
 * on demand for each viewport used in the last two seconds, and redraws it when the viewport is
 * dirty, or when it has motion and its refresh interval has passed. draw fits a camera around the
 * scene, then flushes texts, items, the world batch (blocks, block entities, ground and entities)
 * and glowing sprites as separate batches into the same textures, with no clear between them. Each
 * Target caches the block and item models it resolves until the viewport reports a change.
 */
package net.lannetra.coolcatcanvas.internal.client.viewport;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class SceneViewportManager {
    /**
     * Milliseconds since SceneViewport.lastUsed after which beginFrame stops redrawing a viewport;
     * its textures stay allocated.
     */
    private static final long IDLE = 2_000;
    /**
     * Light value passed to every submitted model, entity and vertex, so the scene never depends
     * on world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final BlockDisplayContext CONTEXT = BlockDisplayContext.create();

    /**
     * Offscreen target for one viewport: the inherited texture and view hold colour, and the extra
     * fields hold depth, this viewport's projection, and caches that beginFrame clears whenever
     * the viewport reports a change.
     */
    private static final class Target extends AbstractTexture {
        GpuTexture depth;
        GpuTextureView depthView;
        final Projection projection = new Projection();
        final ProjectionMatrixBuffer projectionBuffer;
        /**
         * Wall-clock time of the last draw in milliseconds; 0 means never drawn, which beginFrame
         * uses to skip spin accumulation on the first frame.
         */
        long lastDrawn;
        final Map<BlockState, BlockModelRenderState> models = new HashMap<>();
        /**
         * Extra yaw in degrees, built up from viewport.spin() and added to the viewport's own yaw
         * in view().
         */
        float spun;
        final Map<SceneViewport.PlacedItem, ItemStackRenderState> icons = new HashMap<>();
        /**
         * Largest horizontal distance of scene content from the bounds centre, in blocks; 0 forces
         * draw to measure again.
         */
        double reach;
        /**
         * Largest vertical extent after tilting by the current pitch, paired with reach to fit the
         * picture.
         */
        double rise;
        /**
         * Pitch in radians that reach and rise were measured for; -1 can never equal an absolute
         * pitch, so the first draw always measures.
         */
        double fitFor = -1;

        Target(SceneViewport viewport) {
            GpuDevice device = RenderSystem.getDevice();
            String name = viewport.texture().toString();
            // 13 and 9 are the texture usage flags for the colour and depth attachments
            this.texture = device.createTexture(() -> "Scene viewport " + name, 13, GpuFormat.RGBA8_UNORM, viewport.width(), viewport.height(), 1, 1);
            this.textureView = device.createTextureView(this.texture);
            this.depth = device.createTexture(() -> "Scene viewport " + name + " depth", 9, GpuFormat.D32_FLOAT, viewport.width(), viewport.height(), 1, 1);
            this.depthView = device.createTextureView(this.depth);
            this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
            this.projectionBuffer = new ProjectionMatrixBuffer("Scene viewport " + name);
        }

        @Override
        public void close() {
            // The inherited colour texture is released by super.close; the depth attachment and
            // projection buffer belong to this subclass and must be closed here.
            super.close();
            this.depthView.close();
            this.depth.close();
            this.projectionBuffer.close();
        }
    }

    /**
     * Insertion-ordered, so viewports are drawn in the order they were added; a null value means
     * registered but not yet allocated, since Targets are made in beginFrame.
     */
    private static final Map<SceneViewport, Target> TARGETS = new LinkedHashMap<>();
    /**
     * Enforces one viewport per texture id, because that id is also the texture manager key.
     */
    private static final Map<ResourceLocation, SceneViewport> BY_ID = new HashMap<>();
    private static BlockModelResolver resolver;

    private SceneViewportManager() {
    }

    public static void add(SceneViewport viewport) {
        // putIfAbsent returns the existing viewport for a taken id, so a duplicate throws before
        // TARGETS is touched.
        if (BY_ID.putIfAbsent(viewport.texture(), viewport) != null) {
            throw new IllegalArgumentException("Scene viewport " + viewport.texture() + " already exists");
        }
        TARGETS.put(viewport, null);
    }

    public static void remove(SceneViewport viewport) {
        BY_ID.remove(viewport.texture());
        Target target = TARGETS.remove(viewport);
        // Only a drawn viewport was ever registered with the texture manager, so only then is
        // there a registration to release.
        if (target != null) {
            Minecraft.getInstance().getTextureManager().release(viewport.texture());
        }
    }

    public static GpuTextureView view(SceneViewport viewport) {
        Target target = TARGETS.get(viewport);
        // Null until beginFrame has allocated the target, or after remove.
        return target == null ? null : target.getTextureView();
    }

    public static void beginFrame(DeltaTracker deltaTracker) {
        if (TARGETS.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        List<SceneViewport> failed = null;
        for (var entry : TARGETS.entrySet()) {
            SceneViewport viewport = entry.getKey();
            // An idle viewport is skipped before takeDirty, so its dirty flag stays set and is
            // seen as soon as it is used again.
            if (now - viewport.lastUsed() > IDLE) {
                continue;
            }
            Target target = entry.getValue();
            boolean changed = viewport.takeDirty();
            // Spin, entities and block entities change from frame to frame, so only these scenes
            // are redrawn without a change.
            boolean moves = viewport.spin() != 0 || !viewport.entities().isEmpty() || !viewport.blockEntities().isEmpty();
            // Static unchanged scenes draw once; moving ones redraw at most refreshRate times a
            // second, e.g. a rate of 20 gives 1000 / 20 = 50 ms between draws.
            if (target != null && !changed && (!moves || now - target.lastDrawn < 1_000L / viewport.refreshRate())) {
                continue;
            }
            try {
                if (target == null) {
                    target = new Target(viewport);
                    entry.setValue(target);
                    Minecraft.getInstance().getTextureManager().register(viewport.texture(), target);
                    // A fresh target has empty textures and caches, so it is treated as changed.
                    changed = true;
                }
                if (changed) {
                    target.models.clear();
                    target.icons.clear();
                    // Zero reach makes draw measure the scene again, since content may have moved.
                    target.reach = 0;
                }
                if (target.lastDrawn != 0) {
                    // Degrees per second times seconds elapsed, capped at 250 ms so a pause does
                    // not jump the rotation: spin 90 after 50 ms adds 90 * 50 / 1000 = 4.5
                    // degrees.
                    target.spun += viewport.spin() * Math.min(now - target.lastDrawn, 250) / 1_000f;
                }
                target.lastDrawn = now;
                draw(viewport, target, deltaTracker.getGameTimeDeltaPartialTick(false));
            } catch (RuntimeException e) {
                CoolCatCanvas.LOGGER.error("Scene viewport {} failed and was closed", viewport.texture(), e);
                if (failed == null) {
                    failed = new ArrayList<>();
                }
                failed.add(viewport);
            }
        }
        // Closing waits until the loop has finished, since TARGETS cannot be structurally changed
        // while its entry set is being iterated.
        if (failed != null) {
            failed.forEach(SceneViewport::close);
        }
    }

    private static void draw(SceneViewport viewport, Target target, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        int width = viewport.width();
        int height = viewport.height();

        // Each redraw starts from all-zero colour, fully transparent, and depth 0; later flushes
        // only add to this.
        RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(target.getTexture(), new Vector4f(0), target.depth, 0);

        // Orthographic pixel space for the whole target; texts use it, and view() replaces it in
        // perspective mode.
        target.projection.setupOrtho(-1000, 1000, width, height, true);
        RenderSystem.setProjectionMatrix(target.projectionBuffer.getBuffer(target.projection), ProjectionType.ORTHOGRAPHIC);

        AABB bounds = viewport.bounds();
        Vec3 centre = bounds.getCenter();
        // Only the pitch magnitude affects the fit, so pitches of 30 and -30 share one
        // measurement.
        double pitch = Math.toRadians(Math.abs(viewport.pitch()));
        if (target.fitFor != pitch || target.reach <= 0) {
            double reach = 0.25;
            double rise = 0.25;
            for (SceneViewport.PlacedBlock block : viewport.blocks()) {
                // The corner index bits pick the far side per axis: bit 0 for x, bit 1 for y, bit
                // 2 for z, so corner 5 (binary 101) is x+1, y, z+1.
                for (int corner = 0; corner < 8; corner++) {
                    double dx = block.pos().getX() + (corner & 1) - centre.x;
                    double dy = block.pos().getY() + (corner >> 1 & 1) - centre.y;
                    double dz = block.pos().getZ() + (corner >> 2) - centre.z;
                    double out = Math.sqrt(dx * dx + dz * dz);
                    reach = Math.max(reach, out);
                    // Vertical screen extent under pitch: height shrinks by cos and horizontal
                    // distance shows up by sin; at pitch 0 this is just |dy|.
                    rise = Math.max(rise, Math.abs(dy) * Math.cos(pitch) + out * Math.sin(pitch));
                }
            }
            for (SceneViewport.PlacedEntity placed : viewport.entities()) {
                // Entities are measured from their bounding box, widened by the half width and
                // reaching from their feet to their full height.
                double half = placed.entity().getBbWidth() / 2.0 * 1.42;
                double out = Math.sqrt((placed.pos().x - centre.x) * (placed.pos().x - centre.x) + (placed.pos().z - centre.z) * (placed.pos().z - centre.z)) + half;
                double up = Math.max(Math.abs(placed.pos().y - centre.y), Math.abs(placed.pos().y + placed.entity().getBbHeight() - centre.y));
                reach = Math.max(reach, out);
                rise = Math.max(rise, up * Math.cos(pitch) + out * Math.sin(pitch));
            }
            target.reach = reach;
            target.rise = rise;
            target.fitFor = pitch;
        }
        // Pixels per block that keep 48.5% of the size on each side of centre: a 256 by 256 target
        // with reach 2 and rise 1.5 gives min(62.08, 82.77) = 62.08.
        float fitted = (float) Math.min(width * 0.485 / target.reach, height * 0.485 / target.rise) * viewport.zoom();
        boolean framed = viewport.frameSpan() > 0;
        // A set frame span fixes the scale instead of fitting: width 256 over span 8 gives 32
        // pixels per block, times zoom.
        float scale = framed ? (float) (width / viewport.frameSpan()) * viewport.zoom() : fitted;
        Vec3 middle = framed ? viewport.frameCentre() : centre;
        float distance = 0;
        if (viewport.fov() > 0) {
            double tallHalf = Math.tan(Math.toRadians(viewport.fov()) / 2);
            double wideHalf = tallHalf * width / height;
            // Perspective distance makes half the frame span fill half the width: fov 90 on a
            // square target gives wideHalf 1, so span 8 is seen from 4 blocks. The fitted case
            // uses max(reach / wideHalf, rise / tallHalf) / 0.97 / zoom and then adds reach: reach
            // 2 and rise 1.5 give 2 / 0.97 + 2 ≈ 4.06.
            distance = framed
                ? (float) (viewport.frameSpan() / 2 / wideHalf / viewport.zoom())
                : (float) (Math.max(target.reach / wideHalf, target.rise / tallHalf) / 0.97 / viewport.zoom() + target.reach);
        }

        if (!viewport.texts().isEmpty()) {
            // Texts use their own pose in target pixels, so they are drawn before view() can
            // switch the projection to perspective.
            PoseStack flat = new PoseStack();
            SubmitNodeStorage texts = new SubmitNodeStorage();
            for (SceneViewport.PlacedText placed : viewport.texts()) {
                flat.pushPose();
                flat.translate(placed.x(), placed.y(), 0);
                flat.scale(placed.scale(), placed.scale(), 1);
                texts.submitText(flat, 0, 0, placed.text(), false, Font.DisplayMode.NORMAL, FULL_BRIGHT, placed.color(), 0, 0);
                flat.popPose();
            }
            flush(target, texts);
            // A text-only scene stops here and skips the world pass and its lighting setup.
            if (viewport.blocks().isEmpty() && viewport.entities().isEmpty()
                    && viewport.blockEntities().isEmpty() && viewport.items().isEmpty()
                    && viewport.sprites().isEmpty() && !viewport.hasGround()) {
                return;
            }
        }

        if (!viewport.items().isEmpty()) {
            // Two passes because lighting applies to a whole flush: pass 0 draws flat-lit items
            // with ITEMS_FLAT, pass 1 block-lit items with ITEMS_3D.
            for (int go = 0; go < 2; go++) {
                boolean blockLit = go == 1;
                boolean any = false;
                // A new pose per pass, since the previous pass's pose was only used inside its own
                // flush.
                PoseStack icons = view(viewport, target, width, height, scale, middle, distance);
                SubmitNodeStorage iconStorage = new SubmitNodeStorage();
                for (SceneViewport.PlacedItem placed : viewport.items()) {
                    // Resolved item models are cached per placed item until the viewport changes.
                    ItemStackRenderState icon = target.icons.computeIfAbsent(placed, item -> {
                        ItemStackRenderState made = new ItemStackRenderState();
                        minecraft.getItemModelResolver().updateForTopItem(made, item.stack(), ItemDisplayContext.GUI, minecraft.level, null, 0);
                        return made;
                    });
                    if (icon.isEmpty() || icon.usesBlockLight() != blockLit) {
                        continue;
                    }
                    any = true;
                    icons.pushPose();
                    icons.translate(placed.pos().x, placed.pos().y, placed.pos().z);
                    icons.scale(placed.size(), placed.size(), placed.size());
                    icon.submit(icons, iconStorage, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0);
                    icons.popPose();
                }
                // A pass that matched no item neither changes lighting nor opens a render pass.
                if (any) {
                    minecraft.gameRenderer.lighting().setupFor(blockLit ? Lighting.Entry.ITEMS_3D : Lighting.Entry.ITEMS_FLAT);
                    flush(target, iconStorage);
                }
            }
            // The same early exit as for texts, once items have been drawn.
            if (viewport.blocks().isEmpty() && viewport.entities().isEmpty() && viewport.blockEntities().isEmpty()
                    && viewport.sprites().isEmpty() && !viewport.hasGround()) {
                return;
            }
        }

        PoseStack pose = view(viewport, target, width, height, scale, middle, distance);
        // The view scale, including the negative z in orthographic mode, is kept out of the
        // normals, so submitted normals reach LEVEL lighting as given.
        pose.last().normal().identity();
        minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.LEVEL);
        SubmitNodeStorage storage = new SubmitNodeStorage();

        // Built lazily and dropped on resource reload, so it always wraps the current model
        // manager.
        if (resolver == null) {
            resolver = new BlockModelResolver(minecraft.getModelManager());
        }
        for (SceneViewport.PlacedBlock block : viewport.blocks()) {
            // Block models are cached per state, so a scene of many identical blocks resolves each
            // state once.
            BlockModelRenderState model = target.models.computeIfAbsent(block.state(), blockState -> {
                BlockModelRenderState made = new BlockModelRenderState();
                resolver.update(made, blockState, CONTEXT);
                return made;
            });
            if (model.isEmpty()) {
                continue;
            }
            pose.pushPose();
            pose.translate(block.pos().getX(), block.pos().getY(), block.pos().getZ());
            model.submit(pose, storage, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }

        if (!viewport.blockEntities().isEmpty()) {
            blockEntities(viewport, pose, storage, partialTick);
        }

        if (viewport.hasGround()) {
            ground(viewport, pose, storage);
        }

        EntityRenderDispatcher entities = minecraft.getEntityRenderDispatcher();
        CameraRenderState camera = new CameraRenderState();
        // Entities get a fixed camera turned half a turn about Y, independent of the viewport's
        // view.
        camera.orientation = new Quaternionf().rotateY((float) Math.PI);
        for (SceneViewport.PlacedEntity placed : viewport.entities()) {
            EntityRenderState state = entities.extractEntity(placed.entity(), partialTick);
            state.lightCoords = FULL_BRIGHT;
            pose.pushPose();
            pose.translate(placed.pos().x, placed.pos().y, placed.pos().z);
            pose.rotate(Axis.YP.rotationDegrees(placed.yaw()));
            entities.submit(state, camera, 0, 0, 0, pose, storage);
            pose.popPose();
        }

        // Blocks, block entities, ground and entities share one storage and are flushed together,
        // so they depth-test against each other.
        flush(target, storage);

        // Sprites go in a later flush, so they are drawn after the solid scene and depth-tested
        // against it.
        if (!viewport.sprites().isEmpty()) {
            SubmitNodeStorage glows = new SubmitNodeStorage();
            Matrix4f view = pose.last().pose();
            // The view matrix's rows give the world directions that appear as screen right and
            // screen up, which the quads face.
            Vector3f right = new Vector3f(view.m00(), view.m10(), view.m20()).normalize();
            Vector3f up = new Vector3f(view.m01(), view.m11(), view.m21()).normalize();
            for (SceneViewport.PlacedSprite sprite : viewport.sprites()) {
                Vector3f across;
                Vector3f along;
                if (sprite.upright()) {
                    // Upright sprites use screen right flattened to the horizontal plane, falling
                    // back to +x when looking straight down leaves it near zero, and stay vertical
                    // in world Y.
                    Vector3f level = new Vector3f(right.x, 0, right.z);
                    if (level.lengthSquared() < 1.0E-6F) {
                        level.set(1, 0, 0);
                    }
                    across = level.normalize().mul(sprite.width() / 2f);
                    along = new Vector3f(0, sprite.height() / 2f, 0);
                } else {
                    double roll = Math.toRadians(sprite.roll());
                    float cos = (float) Math.cos(roll);
                    float sin = (float) Math.sin(roll);
                    // Other sprites lie in the screen plane, turned by roll: across and along are
                    // right and up rotated by the roll angle.
                    across = new Vector3f(right).mul(cos).add(new Vector3f(up).mul(sin)).mul(sprite.width() / 2f);
                    along = new Vector3f(up).mul(cos).sub(new Vector3f(right).mul(sin)).mul(sprite.height() / 2f);
                }
                float x = (float) sprite.pos().x;
                float y = (float) sprite.pos().y;
                float z = (float) sprite.pos().z;
                final int argb = sprite.argb();
                float strength = (argb >>> 24) / 255f;
                // Alpha is folded into RGB and forced opaque: 0x80FF0000 has strength 128 / 255,
                // so red becomes round(255 * 0.502) = 128, giving 0xFF800000.
                final int color = 0xFF000000
                    | Math.round((argb >> 16 & 0xFF) * strength) << 16
                    | Math.round((argb >> 8 & 0xFF) * strength) << 8
                    | Math.round((argb & 0xFF) * strength);
                glows.submitCustomGeometry(pose, RenderTypes.energySwirl(sprite.texture(), 0, 0), (last, consumer) -> {
                    // Corners go counter-clockwise from bottom-left, with v = 1 at the bottom so
                    // the texture is upright.
                    corner(consumer, last, x - across.x - along.x, y - across.y - along.y, z - across.z - along.z, 0, 1, color);
                    corner(consumer, last, x + across.x - along.x, y + across.y - along.y, z + across.z - along.z, 1, 1, color);
                    corner(consumer, last, x + across.x + along.x, y + across.y + along.y, z + across.z + along.z, 1, 0, color);
                    corner(consumer, last, x - across.x + along.x, y - across.y + along.y, z - across.z + along.z, 0, 0, color);
                });
            }
            flush(target, glows);
        }
    }

    private static void corner(VertexConsumer consumer, PoseStack.Pose last, float x, float y, float z, float u, float v, int color) {
        // One fully lit quad vertex with no overlay and a +z normal.
        consumer.addVertex(last, x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(last, 0, 0, 1);
    }

    /**
     * Renders a batch into the target's own colour and depth views; no clear is requested, so each
     * flush draws over earlier ones, and try-with-resources closes both the frame and the pass.
     */
    private static void flush(Target target, SubmitNodeStorage storage) {
        try (FeatureRenderDispatcher.PreparedFrame frame = Minecraft.getInstance().gameRenderer.featureRenderDispatcher().prepareFrame(storage);
             RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                 .createRenderPass(() -> "CoolCatLib scene viewport", target.getTextureView(), Optional.empty(), target.depthView, OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            FeatureRenderDispatcher.renderAllFeatures(pass, frame);
        }
    }

    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("coolcatcanvas", "textures/misc/white.png");
    private static final ResourceLocation SHADOW = ResourceLocation.withDefaultNamespace("textures/misc/shadow.png");

    private static void blockEntities(SceneViewport viewport, PoseStack pose, SubmitNodeStorage storage, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        Matrix4f view = new Matrix4f(pose.last().pose());
        CameraRenderState camera = new CameraRenderState();
        camera.orientation = view.getNormalizedRotation(new Quaternionf()).conjugate();
        Vector3f eye = new Matrix4f(view).invert().transformPosition(new Vector3f());
        camera.pos = new Vec3(eye.x, eye.y, eye.z);
        for (SceneViewport.PlacedBlockEntity placed : viewport.blockEntities()) {
            BlockEntityRenderer renderer = minecraft.getBlockEntityRenderDispatcher().getRenderer(placed.blockEntity());
            if (renderer == null) {
                continue;
            }
            BlockEntityRenderState state = renderer.createRenderState();
            renderer.extractRenderState(placed.blockEntity(), state, partialTick, camera.pos, null);
            pose.pushPose();
            pose.translate(placed.pos().getX(), placed.pos().getY(), placed.pos().getZ());
            renderer.submit(state, pose, storage, camera);
            pose.popPose();
        }
    }

    private static void ground(SceneViewport viewport, PoseStack pose, SubmitNodeStorage storage) {
        float y = (float) viewport.groundY();
        int margin = viewport.groundCells();
        int color = viewport.groundColor();
        AABB box = viewport.bounds();
        // Bounds are snapped outward to whole blocks, and 1.0E-4 stops an edge already on an
        // integer growing a cell: minX 2.0 gives 2 and maxX 5.0 gives 5, so with a margin of 2 the
        // ground spans 0 to 7.
        float x0 = (float) Math.floor(box.minX + 1.0E-4) - margin;
        float x1 = (float) Math.ceil(box.maxX - 1.0E-4) + margin;
        float z0 = (float) Math.floor(box.minZ + 1.0E-4) - margin;
        float z1 = (float) Math.ceil(box.maxZ - 1.0E-4) + margin;

        int floor = viewport.groundFloor();
        // The floor fill and grid lines are each skipped when the alpha byte of their colour is
        // zero.
        if (floor >>> 24 != 0) {
            storage.submitCustomGeometry(pose, RenderTypes.entityTranslucent(WHITE), (last, consumer) ->
                flat(consumer, last, x0, z0, x1, z1, y, floor));
        }
        if (color >>> 24 != 0) {
            float thick = 0.03f;
            storage.submitCustomGeometry(pose, RenderTypes.entityTranslucent(WHITE), (last, consumer) -> {
                // A strip 0.06 wide around each whole x, clamped to the ground edges; the 1.0E-4
                // slack lets the loop include x1 despite float steps, and 0.001 lifts it above the
                // fill.
                for (float at = x0; at <= x1 + 1.0E-4f; at++) {
                    flat(consumer, last, Math.max(x0, at - thick), z0, Math.min(x1, at + thick), z1, y + 0.001f, color);
                }
                for (float at = z0; at <= z1 + 1.0E-4f; at++) {
                    flat(consumer, last, x0, Math.max(z0, at - thick), x1, Math.min(z1, at + thick), y + 0.001f, color);
                }
            });
        }

        if (viewport.groundShadows()) {
            for (SceneViewport.PlacedEntity placed : viewport.entities()) {
                // The shadow is at least 0.3 blocks in radius and grows with entity width, lifted
                // 0.002 above the floor so it sits over the grid.
                float radius = Math.max(0.3f, placed.entity().getBbWidth() * 0.65f);
                float x = (float) placed.pos().x;
                float z = (float) placed.pos().z;
                storage.submitCustomGeometry(pose, RenderTypes.entityTranslucent(SHADOW), (last, consumer) -> {
                    int shade = 0x50FFFFFF;
                    float h = y + 0.002f;
                    consumer.addVertex(last, x - radius, h, z - radius).setColor(shade).setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(last, 0, 1, 0);
                    consumer.addVertex(last, x - radius, h, z + radius).setColor(shade).setUv(0, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(last, 0, 1, 0);
                    consumer.addVertex(last, x + radius, h, z + radius).setColor(shade).setUv(1, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(last, 0, 1, 0);
                    consumer.addVertex(last, x + radius, h, z - radius).setColor(shade).setUv(1, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(last, 0, 1, 0);
                });
            }
        }
    }

    /**
     * One horizontal quad at height y over the given rectangle, facing up, with the full texture
     * mapped across it.
     */
    private static void flat(VertexConsumer consumer, PoseStack.Pose last, float x0, float z0, float x1, float z1, float y, int color) {
        consumer.addVertex(last, x0, y, z0).setColor(color).setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(last, 0, 1, 0);
        consumer.addVertex(last, x0, y, z1).setColor(color).setUv(0, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(last, 0, 1, 0);
        consumer.addVertex(last, x1, y, z1).setColor(color).setUv(1, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(last, 0, 1, 0);
        consumer.addVertex(last, x1, y, z0).setColor(color).setUv(1, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(last, 0, 1, 0);
    }

    /**
     * Builds the view pose used by items and the world pass; in perspective mode it also replaces
     * the target's projection, which is why texts are flushed before any call here.
     */
    private static PoseStack view(SceneViewport viewport, Target target, int width, int height, float scale, Vec3 middle, float distance) {
        PoseStack pose = new PoseStack();
        // Perspective view: pushed back by distance, then pitched, then yawed by the viewport's
        // yaw plus spin, then moved so the scene centre is at the origin.
        if (viewport.fov() > 0) {
            target.projection.setupPerspective(0.05f, 1000f, viewport.fov(), width, height);
            RenderSystem.setProjectionMatrix(target.projectionBuffer.getBuffer(target.projection), ProjectionType.PERSPECTIVE);
            pose.translate(0, 0, -distance);
            pose.rotate(Axis.XP.rotationDegrees(viewport.pitch()));
            pose.rotate(Axis.YP.rotationDegrees(-(viewport.yaw() + target.spun)));
            pose.translate(-middle.x, -middle.y, -middle.z);
            return pose;
        }

        // Orthographic view: centred on the target in pixels, scaled with z mirrored; the pitch
        // and yaw signs here differ from the perspective branch, with an extra 180 degrees of yaw
        // after a 180 degree roll.
        pose.translate(width / 2f, height / 2f, 0);
        pose.scale(scale, scale, -scale);
        pose.rotate(Axis.ZP.rotationDegrees(180));
        pose.rotate(Axis.XP.rotationDegrees(-viewport.pitch()));
        pose.rotate(Axis.YP.rotationDegrees(viewport.yaw() + target.spun + 180));
        pose.translate(-middle.x, -middle.y, -middle.z);
        return pose;
    }

    public static void onResourceReload() {
        // The resolver is rebuilt on the next draw, and every viewport is asked to refresh,
        // including ones not yet allocated.
        resolver = null;
        TARGETS.forEach((viewport, target) -> viewport.refresh());
    }

    public static void close() {
        // Null entries are viewports that were never drawn and hold no textures.
        TARGETS.values().forEach(target -> {
            if (target != null) {
                target.close();
            }
        });
        TARGETS.clear();
        BY_ID.clear();
    }
}
