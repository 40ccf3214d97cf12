/*
 * Renders each registered scene viewport into its own offscreen render target and registers that
 * target with the texture manager under the viewport's texture id, so GUI code can draw it as an
 * ordinary texture. Callers register viewports with add and remove them with remove. Once per
 * frame beginFrame walks the viewports in the order they were added, skips idle or unchanged ones,
 * and calls draw. Draw lays out text, items, blocks, ground, entities, block entities and sprites
 * in turn, using a camera pose built by view. The measured framing and the accumulated spin are
 * kept on each Target between frames, and close frees every target.
 */
package net.lannetra.coolcatcanvas.internal.client.viewport;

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
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/*
 * Renders every scene viewport into its own offscreen target, registered as a
 * texture under the viewport's id. Once a frame each viewport in use is redrawn
 * when it changed or when its animation is due.
 */
public final class SceneViewportManager {

    /** viewports unused for longer than this are not redrawn */
    private static final long IDLE = 2_000L;

    /**
     * Packed light value passed to every block, item, entity, text and ground vertex drawn here,
     * so the scene's lighting does not depend on any world light level.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Offscreen target registered with the texture manager, plus the per-viewport state that has
     * to survive between frames: when it was last drawn, how far it has spun, and the cached
     * framing.
     */
    private static final class Target extends AbstractTexture {
        final TextureTarget target;
        /**
         * Zero means never drawn; beginFrame then skips the spin step so a new target does not
         * jump by the time since the epoch.
         */
        long lastDrawn;
        /**
         * Accumulated spin in degrees, added to the viewport's yaw in view.
         */
        float spun;

        /** cached fit for the current pitch */
        double reach;   // horizontal reach from the centre, in blocks
        double rise;    // vertical extent as seen tilted, in blocks
        /**
         * Pitch in radians that reach and rise were measured for. It starts at -1 because draw
         * compares it against an absolute pitch, which is never negative, so the first draw always
         * measures.
         */
        double fitFor = -1;

        /**
         * Sized once from the viewport's width and height; nothing here resizes the target later.
         */
        Target(SceneViewport viewport) {
            target = new TextureTarget(viewport.width(), viewport.height(), true, Minecraft.f_91002_);
            target.m_83931_(0, 0, 0, 0);
            target.m_83936_(9728);
        }

        /**
         * Reports the render target's texture id as this texture's id, so whatever draw renders is
         * what the registered texture samples.
         */
        @Override
        public int m_117963_() {
            return target.m_83975_();
        }

        /**
         * Nothing to load from resources; the content comes only from draw.
         */
        @Override
        public void m_6704_(ResourceManager manager) {
        }

        /**
         * Releasing the texture frees the render target itself; close goes through the same path.
         */
        @Override
        public void m_117964_() {
            target.m_83930_();
        }

        @Override
        public void close() {
            m_117964_();
        }
    }

    /** every added viewport with its render target, null until it is first drawn */
    private static final Map<SceneViewport, @Nullable Target> TARGETS = new LinkedHashMap<>();
    /** texture -> viewport, so no texture id is used twice */
    private static final Map<ResourceLocation, SceneViewport> BY_ID = new HashMap<>();

    private SceneViewportManager() {
    }

    /**
     * Texture ids must be unique. putIfAbsent leaves any existing mapping untouched and the call
     * throws, so adding the same viewport twice also fails. The new entry starts with no target,
     * and beginFrame creates one on the first frame the viewport is drawn.
     */
    public static void add(SceneViewport viewport) {
        if (BY_ID.putIfAbsent(viewport.texture(), viewport) != null) {
            throw new IllegalArgumentException("Scene viewport " + viewport.texture() + " already exists");
        }
        TARGETS.put(viewport, null);
    }

    /**
     * Safe for a viewport that was never added or never drawn. The texture is released from the
     * manager only when a target was actually created and registered.
     */
    public static void remove(SceneViewport viewport) {
        BY_ID.remove(viewport.texture());
        Target target = TARGETS.remove(viewport);
        if (target != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(viewport.texture());
        }
    }

    /** whether this viewport currently has a live texture to hand to the GUI */
    public static boolean drawn(SceneViewport viewport) {
        // True only once beginFrame has drawn the viewport at least once; a registered entry with
        // no target yet still counts as not drawn.
        return TARGETS.get(viewport) != null;
    }

    /** the GL texture id behind {@link #drawn}, or -1 if there is none */
    public static int textureId(SceneViewport viewport) {
        Target target = TARGETS.get(viewport);
        return target == null ? -1 : target.m_117963_();
    }

    /** Redraws every viewport in use that changed or is due for an animation frame. */
    public static void beginFrame(float partialTick) {
        // Nothing registered means no render state is touched this frame.
        if (TARGETS.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        // Viewports whose drawing threw are collected here and closed only after the loop has
        // finished iterating TARGETS.
        List<SceneViewport> failed = null;

        Minecraft minecraft = Minecraft.m_91087_();
        for (Map.Entry<SceneViewport, Target> entry : TARGETS.entrySet()) {
            SceneViewport viewport = entry.getKey();
            // A viewport not used for more than IDLE ms is skipped, but it keeps its target and
            // can resume later.
            if (now - viewport.lastUsed() > IDLE) {
                continue;
            }

            Target target = entry.getValue();
            boolean changed = viewport.takeDirty();
            // Entities and block entities count as animated along with spin, so a scene containing
            // them keeps redrawing at its refresh rate even when nothing marked it dirty.
            boolean animated = viewport.spin() != 0 || !viewport.entities().isEmpty() || !viewport.blockEntities().isEmpty();

            // Redraws on first use, on change, or when an animated viewport's frame interval has
            // passed. The interval uses long division: a refresh rate of 20 gives 1000 / 20 = 50
            // ms.
            if (target != null && !changed && (!animated || now - target.lastDrawn < 1000L / viewport.refreshRate())) {
                continue;
            }

            // The projection and the model-view stack are saved and set to identity here, and the
            // finally block restores them, so the game's own rendering afterwards sees its
            // previous matrices even if draw throws.
            RenderSystem.backupProjectionMatrix();
            PoseStack modelView = RenderSystem.getModelViewStack();
            modelView.m_85836_();
            modelView.m_166856_();
            RenderSystem.applyModelViewMatrix();

            try {
                // Creating and registering a target counts as a change, so its framing is measured
                // on this first draw.
                if (target == null) {
                    target = new Target(viewport);
                    entry.setValue(target);
                    minecraft.m_91097_().m_118495_(viewport.texture(), target);
                    changed = true;
                }

                // A zero reach makes draw re-measure, because it treats reach <= 0 as invalid.
                if (changed) {
                    // the content changed, so the framing has to be measured again
                    target.reach = 0;
                }

                if (target.lastDrawn != 0) {
                    // The step is capped at 250 ms so a long pause does not make the spin jump.
                    // For example, with a spin of 90 degrees per second and 50 ms elapsed, spun
                    // grows by 4.5 degrees; after a 2 s gap it grows by only 22.5.
                    long elapsed = Math.min(now - target.lastDrawn, 250);
                    target.spun += viewport.spin() * elapsed / 1000f;
                }
                target.lastDrawn = now;

                draw(viewport, target, partialTick);
            } catch (RuntimeException e) {
                // A failing viewport is logged and queued for closing, and the loop carries on
                // with the others.
                CoolCatCanvas.LOGGER.error("Scene viewport {} failed and was closed", viewport.texture(), e);
                if (failed == null) {
                    failed = new ArrayList<>();
                }
                failed.add(viewport);
            } finally {
                // Flushes any geometry still in the shared buffers while the viewport target is
                // bound, so none of it spills into the game's own frame.
                minecraft.m_91269_().m_110104_().m_109911_();
                modelView.m_85849_();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.restoreProjectionMatrix();
                Lighting.m_84931_();

                // Binds the game's own target again, using the same call draw used to bind the
                // viewport's target.
                minecraft.m_91385_().m_83947_(true);
            }
        }

        // Failed viewports are closed here, after the entry loop is done.
        if (failed != null) {
            failed.forEach(SceneViewport::close);
        }
    }

    private static void draw(SceneViewport viewport, Target texture, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        int width = viewport.width();
        int height = viewport.height();

        // The bound target is this viewport's from here on; beginFrame rebinds the game's target
        // afterwards.
        texture.target.m_83954_(Minecraft.f_91002_);
        texture.target.m_83947_(true);

        // Pixel space with the origin at the top left and y pointing down, in which text is
        // placed. view replaces this with a perspective projection when fov is set.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, width, height, 0, -1000, 1000), VertexSorting.f_276633_);

        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        AABB bounds = viewport.bounds();
        Vec3 centre = bounds.m_82399_();

        // The absolute value is used, so pitching up or down by the same angle measures the same
        // framing.
        double pitch = Math.toRadians(Math.abs(viewport.pitch()));

        // re-measure only when the content or the camera pitch changed; the
        // result is cached on the target
        if (texture.fitFor != pitch || texture.reach <= 0) {
            // The 0.25 floor keeps reach and rise above zero, so an empty scene never divides by
            // zero in the fitted scale below.
            double reach = 0.25;
            double rise = 0.25;

            // For every block corner, reach is the horizontal distance from the centre, and rise
            // is how tall that point appears once the camera tilts by the pitch. For example, at a
            // pitch of 30 degrees, a corner 1 block up and 2 blocks out gives 1 × 0.866 + 2 × 0.5
            // = 1.866.
            for (SceneViewport.PlacedBlock block : viewport.blocks()) {
                for (int corner = 0; corner < 8; corner++) {
                    // Bits 0, 1 and 2 of the corner index select the +1 offset on x, y and z;
                    // corner 5 (binary 101) is (x+1, y, z+1).
                    double cx = block.pos().m_123341_() + (corner & 1) - centre.f_82479_;
                    double cy = block.pos().m_123342_() + ((corner >> 1) & 1) - centre.f_82480_;
                    double cz = block.pos().m_123343_() + ((corner >> 2)) - centre.f_82481_;
                    double out = Math.sqrt(cx * cx + cz * cz);
                    reach = Math.max(reach, out);
                    rise = Math.max(rise, Math.abs(cy) * Math.cos(pitch) + out * Math.sin(pitch));
                }
            }
            for (SceneViewport.PlacedEntity placed : viewport.entities()) {
                // Half the entity's width times a factor just over √2 covers the corner of its
                // square footprint at any yaw.
                double half = (placed.entity().m_20205_() / 2) * 1.42;
                double out = Math.sqrt((placed.pos().f_82479_ - centre.f_82479_) * (placed.pos().f_82479_ - centre.f_82479_)
                        + (placed.pos().f_82481_ - centre.f_82481_) * (placed.pos().f_82481_ - centre.f_82481_)) + half;
                // The larger of the feet and head distances from the centre, so both ends of a
                // tall entity stay in frame.
                double up = Math.max(Math.abs(placed.pos().f_82480_ - centre.f_82480_),
                        Math.abs(placed.pos().f_82480_ + placed.entity().m_20206_() - centre.f_82480_));
                reach = Math.max(reach, out);
                rise = Math.max(rise, up * Math.cos(pitch) + out * Math.sin(pitch));
            }

            texture.reach = reach;
            texture.rise = rise;
            texture.fitFor = pitch;
        }

        // Pixels per block, chosen so reach fills 48.5% of the width and rise fills 48.5% of the
        // height, whichever is tighter. For example, 128×128 pixels with reach 2 and rise 1.5
        // gives min(31.04, 41.39) = 31.04, then multiplied by zoom.
        float fitted = (float) Math.min(width * 0.485 / texture.reach, height * 0.485 / texture.rise) * viewport.zoom();

        // an explicit frame span and centre override the measured fit
        boolean framed = viewport.frameSpan() > 0;
        // With a frame span the whole width shows exactly that many blocks: 128 pixels over a span
        // of 4 gives 32 pixels per block before zoom.
        float scale = framed ? (float) (width / viewport.frameSpan()) * viewport.zoom() : fitted;
        Vec3 middle = framed ? viewport.frameCentre() : centre;
        // Distance is only used for a perspective view; with fov 0 it stays 0 and view builds an
        // orthographic pose instead.
        float distance = 0;
        if (viewport.fov() > 0) {
            double tallHalf = Math.tan(Math.toRadians(viewport.fov()) / 2);
            // Half the horizontal view angle's tangent, scaled by the aspect ratio.
            double wideHalf = tallHalf * width / height;
            if (framed) {
                // Places the camera so the frame span exactly fills the width. For example, with a
                // span of 4 and wideHalf 0.7, the distance is 2 / 0.7 ≈ 2.86 at zoom 1.
                distance = (float) ((viewport.frameSpan() / 2) / wideHalf / viewport.zoom());
            } else {
                // Far enough that both reach and rise fit, with a 3% margin, plus reach so the
                // camera stays outside the content's nearest side. For example, with fov 70 on a
                // square target (both halves ≈ 0.70), reach 2 and rise 1.5: 2.857 / 0.97 + 2 ≈
                // 4.95.
                distance = (float) (Math.max(texture.reach / wideHalf, texture.rise / tallHalf) / 0.97 / viewport.zoom() + texture.reach);
            }
        }

        if (!viewport.texts().isEmpty()) {
            // text is drawn flat in screen pixels, not through the 3D view
            PoseStack flat = new PoseStack();
            // Each text is placed and scaled on its own push/pop in pixel coordinates, drawn
            // without shadow and at full light.
            for (SceneViewport.PlacedText text : viewport.texts()) {
                flat.m_85836_();
                flat.m_252880_(text.x(), text.y(), 0);
                flat.m_85841_(text.scale(), text.scale(), 1);
                minecraft.f_91062_.m_272191_(text.text(), 0, 0, text.color(), false,
                        flat.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
                flat.m_85849_();
            }
            buffers.m_109911_();

            // A viewport with only text stops here, after the text has been flushed.
            if (viewport.blocks().isEmpty() && viewport.entities().isEmpty() && viewport.items().isEmpty()
                    && viewport.blockEntities().isEmpty() && viewport.sprites().isEmpty() && !viewport.hasGround()) {
                return;
            }
        }

        if (!viewport.items().isEmpty()) {
            // two passes, flat models first and then 3D ones, each batch flushed
            // with its own lighting
            for (int pass = 0; pass < 2; pass++) {
                // Pass 0 draws models whose check returns false and pass 1 those returning true,
                // so each batch can be flushed under its own lighting.
                boolean wanted = pass == 1;
                boolean any = false;
                // Each pass builds its pose afresh through view, which also sets the projection
                // again when fov is set.
                PoseStack pose = view(viewport, texture, width, height, scale, middle, distance);
                for (SceneViewport.PlacedItem placed : viewport.items()) {
                    BakedModel model = minecraft.m_91291_().m_174264_(placed.stack(), minecraft.f_91073_, null, 0);
                    // Empty stacks are skipped, and so is every model that does not belong to the
                    // current pass.
                    if (!placed.stack().m_41619_() && model.m_7547_() == wanted) {
                        any = true;
                        pose.m_85836_();
                        pose.m_85837_(placed.pos().f_82479_, placed.pos().f_82480_, placed.pos().f_82481_);
                        pose.m_85841_(placed.size(), placed.size(), placed.size());
                        minecraft.m_91291_().m_115143_(placed.stack(), ItemDisplayContext.GUI, false, pose, buffers,
                                FULL_BRIGHT, OverlayTexture.f_118083_, model);
                        pose.m_85849_();
                    }
                }
                // Lighting is set before the flush because the flush is what actually draws the
                // batch; a pass with no matching items touches neither.
                if (any) {
                    if (wanted) {
                        Lighting.m_84931_();
                    } else {
                        Lighting.m_84930_();
                    }
                    buffers.m_109911_();
                }
            }

            // A viewport with only items, or only items and text, stops here.
            if (viewport.blocks().isEmpty() && viewport.entities().isEmpty() && viewport.blockEntities().isEmpty()
                    && viewport.sprites().isEmpty() && !viewport.hasGround()) {
                return;
            }
        }

        PoseStack pose = view(viewport, texture, width, height, scale, middle, distance);
        // reset the normal matrix and set up the scene lights
        pose.m_85850_().m_252943_().identity();
        // Scene lights are set up with an identity matrix, matching the identity normal matrix, so
        // lighting is computed in world orientation whatever the camera angle.
        Lighting.m_252756_(new Matrix4f());

        // Blocks are drawn one at a time at their integer position, all at full light and with no
        // overlay.
        for (SceneViewport.PlacedBlock block : viewport.blocks()) {
            pose.m_85836_();
            pose.m_252880_(block.pos().m_123341_(), block.pos().m_123342_(), block.pos().m_123343_());
            minecraft.m_91289_().m_110912_(block.state(), pose, buffers, FULL_BRIGHT, OverlayTexture.f_118083_);
            pose.m_85849_();
        }

        // The ground is drawn after blocks and before entities; its blob shadows stand in for the
        // entity shadows switched off below.
        if (viewport.hasGround()) {
            ground(viewport, pose, buffers);
        }

        EntityRenderDispatcher entities = minecraft.m_91290_();
        // The dispatcher is global game state; its camera orientation is set here and its shadow
        // flag is switched off for this scene.
        entities.m_252923_(new Quaternionf().rotateY((float) Math.PI));
        entities.m_114468_(false);
        // The finally block turns shadows back on even if an entity render throws, so the game's
        // own entity rendering is not left without shadows.
        try {
            for (SceneViewport.PlacedEntity placed : viewport.entities()) {
                pose.m_85836_();
                pose.m_85837_(placed.pos().f_82479_, placed.pos().f_82480_, placed.pos().f_82481_);
                pose.m_252781_(Axis.f_252436_.m_252977_(placed.yaw()));
                // The pose already carries the position and the placed yaw, so the entity is
                // rendered at the local origin with its own yaw passed through.
                entities.m_114384_(placed.entity(), 0, 0, 0, placed.entity().m_146908_(), partialTick, pose, buffers, FULL_BRIGHT);
                pose.m_85849_();
            }
        } finally {
            entities.m_114468_(true);
        }

        if (!viewport.blockEntities().isEmpty()) {
            blockEntities(viewport, pose, buffers, partialTick);
        }

        // flush the scene before the sprites are drawn directly
        buffers.m_109911_();

        // Sprites come last: they draw directly with their own GL state and depth-test against the
        // scene just flushed.
        if (!viewport.sprites().isEmpty()) {
            sprites(viewport, pose);
        }
    }

    /** Draws each placed block entity through its renderer, if it has one. */
    private static void blockEntities(SceneViewport viewport, PoseStack pose, MultiBufferSource buffers, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        for (SceneViewport.PlacedBlockEntity placed : viewport.blockEntities()) {
            // Block entities with no renderer are skipped silently.
            BlockEntityRenderer renderer = minecraft.m_167982_().m_112265_(placed.blockEntity());
            if (renderer == null) {
                continue;
            }
            pose.m_85836_();
            pose.m_252880_(placed.pos().m_123341_(), placed.pos().m_123342_(), placed.pos().m_123343_());
            renderer.m_6922_(placed.blockEntity(), partialTick, pose, buffers, FULL_BRIGHT, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
    }

    /**
     * Camera-facing textured quads, blended additively over the scene with a
     * depth test but without depth writes.
     */
    private static void sprites(SceneViewport viewport, PoseStack pose) {
        // Only the pose's current matrix is used, so sprite vertices go through the same camera as
        // the rest of the scene.
        Matrix4f view = pose.m_85850_().m_252922_();
        // columns of the pure view rotation = the camera's right and up in world space
        Vector3f right = new Vector3f(view.m00(), view.m10(), view.m20()).normalize();
        // Normalizing drops the pose's scale, which in the orthographic view is pixels per block,
        // leaving unit directions.
        Vector3f up = new Vector3f(view.m01(), view.m11(), view.m21()).normalize();

        RenderSystem.enableBlend();
        // Color is added on top of what is already there, weighted by the sprite's alpha, while
        // the target's alpha stays as it was.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        // With depth writes off, overlapping sprites never hide one another, though solid scene
        // geometry in front still hides them.
        RenderSystem.depthMask(false);
        // Culling is off, so a quad shows whichever way its winding ends up after rotation.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        try {
            // Each sprite is drawn in its own batch because each binds its own texture first.
            for (SceneViewport.PlacedSprite sprite : viewport.sprites()) {
                Vector3f across;
                Vector3f along;
                if (sprite.upright()) {
                    // stay vertical and follow only the camera's horizontal direction
                    Vector3f level = new Vector3f(right.x, 0, right.z);
                    // When the camera's right vector has no horizontal part, +X is used so the
                    // normalize below never divides by zero.
                    if (level.lengthSquared() < 1e-6f) {
                        level.set(1, 0, 0);
                    }
                    across = level.normalize().mul(sprite.width() / 2f);
                    along = new Vector3f(0, sprite.height() / 2f, 0);
                } else {
                    // Roll turns the quad within the camera plane. At 90 degrees, across becomes
                    // up × width/2 and along becomes -right × height/2.
                    double radians = Math.toRadians(sprite.roll());
                    float cos = (float) Math.cos(radians);
                    float sin = (float) Math.sin(radians);
                    across = new Vector3f(right).mul(cos).add(new Vector3f(up).mul(sin)).mul(sprite.width() / 2f);
                    along = new Vector3f(up).mul(cos).sub(new Vector3f(right).mul(sin)).mul(sprite.height() / 2f);
                }

                float x = (float) sprite.pos().f_82479_;
                float y = (float) sprite.pos().f_82480_;
                float z = (float) sprite.pos().f_82481_;
                // ARGB, unpacked per vertex in corner.
                int color = sprite.argb();

                RenderSystem.setShaderTexture(0, sprite.texture());
                BufferBuilder builder = Tesselator.m_85913_().m_85915_();
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);

                // Corners in order: bottom-left, bottom-right, top-right, top-left, with v = 0 at
                // the top so the texture is not flipped.
                corner(builder, view, x - across.x - along.x, y - across.y - along.y, z - across.z - along.z, 0, 1, color);
                corner(builder, view, x + across.x - along.x, y + across.y - along.y, z + across.z - along.z, 1, 1, color);
                corner(builder, view, x + across.x + along.x, y + across.y + along.y, z + across.z + along.z, 1, 0, color);
                corner(builder, view, x - across.x + along.x, y - across.y + along.y, z - across.z + along.z, 0, 0, color);

                BufferUploader.m_231202_(builder.m_231175_());
            }
        } finally {
            // Restores depth writes, culling and blending even if a sprite fails, so later
            // rendering starts from the usual state.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    private static void corner(BufferBuilder builder, Matrix4f pose, float x, float y, float z, float u, float v, int color) {
        // The top byte is read with an unsigned shift so alpha comes out as 0–255. For example,
        // 0x80FF0000 gives red 255, green 0, blue 0 and alpha 128.
        builder.m_252986_(pose, x, y, z).m_7421_(u, v)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, color >>> 24).m_5752_();
    }

    /**
     * Plain texture that the floor and grid colors tint.
     */
    private static final ResourceLocation WHITE = new ResourceLocation("coolcatcanvas", "textures/misc/white.png");
    private static final ResourceLocation SHADOW = new ResourceLocation("textures/misc/shadow.png");

    /**
     * Floor fill, grid lines and a blob shadow under every entity, drawn in world
     * units with the scene's pose. Entities are rendered with shadows off; the
     * shadow blobs are drawn here instead.
     */
    private static void ground(SceneViewport viewport, PoseStack pose, MultiBufferSource buffers) {
        // The ground area is the bounds snapped outward to whole blocks, plus groundCells cells on
        // each side.
        float y = (float) viewport.groundY();
        int margin = viewport.groundCells();
        int color = viewport.groundColor();

        AABB box = viewport.bounds();
        // The 1e-4 nudge keeps a bound that is on an integer in theory but slightly off in
        // floating point from growing a whole extra cell. For example, a minX of -0.00001 floors
        // to 0, not -1; with a margin of 2, minX 0 and maxX 3 give the range -2 to 5.
        float x0 = (float) Math.floor(box.f_82288_ + 1e-4) - margin;
        float x1 = (float) Math.ceil(box.f_82291_ - 1e-4) + margin;
        float z0 = (float) Math.floor(box.f_82290_ + 1e-4) - margin;
        float z1 = (float) Math.ceil(box.f_82293_ - 1e-4) + margin;

        PoseStack.Pose last = pose.m_85850_();

        int floor = viewport.groundFloor();
        // The floor is drawn only if its color's alpha is non-zero; the grid check below works the
        // same way.
        if (floor >>> 24 != 0) {
            VertexConsumer white = buffers.m_6299_(RenderType.m_110473_(WHITE));
            flat(white, last, x0, z0, x1, z1, y, floor);
        }

        if (color >>> 24 != 0) {
            // Each line is a strip 0.06 blocks wide, clamped to the ground edge. The lines sit
            // 0.001 above the floor so the two do not flicker against each other.
            float thick = 0.03f;
            VertexConsumer white = buffers.m_6299_(RenderType.m_110473_(WHITE));
            // The 1e-4 tolerance keeps the last line at x1 despite float stepping; from -2 to 5
            // that is 8 lines.
            for (float x = x0; x <= x1 + 1e-4f; x++) {
                flat(white, last, Math.max(x0, x - thick), z0, Math.min(x1, x + thick), z1, y + ((float) 0.001), color);
            }
            for (float z = z0; z <= z1 + 1e-4f; z++) {
                flat(white, last, x0, Math.max(z0, z - thick), x1, Math.min(z1, z + thick), y + ((float) 0.001), color);
            }
        }

        if (viewport.groundShadows()) {
            VertexConsumer shadow = buffers.m_6299_(RenderType.m_110473_(SHADOW));
            for (SceneViewport.PlacedEntity placed : viewport.entities()) {
                // Blob radius is 0.65 of the entity's width, but never below 0.3; a 0.6-wide
                // entity gets 0.39. The blobs sit 0.002 above the ground, above the grid.
                float radius = Math.max(0.3f, placed.entity().m_20205_() * 0.65f);
                float cx = (float) placed.pos().f_82479_;
                float cz = (float) placed.pos().f_82481_;
                flat(shadow, last, cx - radius, cz - radius, cx + radius, cz + radius, y + ((float) 0.002), 0x50FFFFFF);
            }
        }
    }

    /**
     * One quad lying in the ground plane at height y, spanning the texture from 0 to 1, with an
     * upward normal, full light and no overlay; the color tints the bound texture.
     */
    private static void flat(VertexConsumer buffer, PoseStack.Pose last, float x0, float z0, float x1, float z1, float y, int color) {
        buffer.m_252986_(last.m_252922_(), x0, y, z0).m_193479_(color).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT).m_252939_(last.m_252943_(), 0, 1, 0).m_5752_();
        buffer.m_252986_(last.m_252922_(), x0, y, z1).m_193479_(color).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT).m_252939_(last.m_252943_(), 0, 1, 0).m_5752_();
        buffer.m_252986_(last.m_252922_(), x1, y, z1).m_193479_(color).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT).m_252939_(last.m_252943_(), 0, 1, 0).m_5752_();
        buffer.m_252986_(last.m_252922_(), x1, y, z0).m_193479_(color).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT).m_252939_(last.m_252943_(), 0, 1, 0).m_5752_();
    }

    /**
     * The camera pose: with a field of view, a perspective projection looking at
     * the middle from the given distance; otherwise an orthographic view scaled
     * around the centre of the target.
     */
    private static PoseStack view(SceneViewport viewport, Target texture, int width, int height, float scale, Vec3 middle, float distance) {
        // A new stack each call, so the caller gets a pose with no leftover pushes.
        PoseStack pose = new PoseStack();

        if (viewport.fov() > 0) {
            // Near plane 0.05 and far plane 1000 blocks.
            RenderSystem.setProjectionMatrix(new Matrix4f()
                    .setPerspective((float) Math.toRadians(viewport.fov()), (float) width / height, 0.05f, 1000), VertexSorting.f_276450_);

            // look down -Z into the model
            pose.m_252880_(0, 0, -distance);
            // Pose calls apply to vertices in reverse order: move the middle to the origin, turn
            // by yaw and spin, tilt by pitch, then push back along -Z by the distance.
            pose.m_252781_(Axis.f_252529_.m_252977_(viewport.pitch()));
            pose.m_252781_(Axis.f_252436_.m_252977_(-(viewport.yaw() + texture.spun)));
            pose.m_85837_(-middle.f_82479_, -middle.f_82480_, -middle.f_82481_);
            return pose;
        }

        // The orthographic view puts the middle at the target's pixel centre. It scales blocks to
        // pixels with z negated, and turns 180 degrees about Z, because the pixel projection has y
        // pointing down.
        pose.m_252880_(width / 2f, height / 2f, 0);
        pose.m_85841_(scale, scale, -scale);
        pose.m_252781_(Axis.f_252403_.m_252977_(180f));

        // Pitch and yaw take the opposite sign here, and yaw gets an extra 180 degrees, to make up
        // for the flip and negated z above.
        pose.m_252781_(Axis.f_252529_.m_252977_(-viewport.pitch()));
        pose.m_252781_(Axis.f_252436_.m_252977_(viewport.yaw() + texture.spun + 180f));
        pose.m_85837_(-middle.f_82479_, -middle.f_82480_, -middle.f_82481_);
        return pose;
    }

    /** Asks every viewport to refresh after a resource reload. */
    public static void onResourceReload() {
        // Only asks each viewport to refresh; targets are kept, and the redraw happens on a later
        // beginFrame.
        TARGETS.forEach((viewport, target) -> viewport.refresh());
    }

    /** Frees every target and forgets all viewports. */
    public static void close() {
        // Targets that were never created are skipped. Entries are not unregistered from the
        // texture manager here, only closed and forgotten.
        TARGETS.values().forEach(target -> {
            if (target != null) {
                target.close();
            }
        });
        TARGETS.clear();
        BY_ID.clear();
    }
}
