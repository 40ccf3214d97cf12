package net.lannetra.coolcatcanvas.api.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureDraw;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.armature.BakedArmature;
import net.lannetra.coolcatcanvas.internal.client.GameClock;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Renders one {@link Armature} for a living-entity type — the bind pose when
 * nothing is set up, an animation when the entity sets one up — through
 * {@link LivingEntityRenderer}, so shadows and death flips work as usual.
 */
public class ArmatureMobRenderer<T extends LivingEntity> extends LivingEntityRenderer<T, ArmatureMobRenderer.LayerModel<T>> {

    private final ArmatureRenderSettings<T> settings;
    /**
     * Shared across entities, like createRenderState's result; see extractRenderState.
     */
    private final State state = new State();
    /** The state being drawn while {@link #render} runs. */
    private @Nullable State drawing;
    private @Nullable MultiBufferSource drawingBuffers;
    private @Nullable GlowStrength<T> glow;
    private @Nullable Tint<T> tint;
    private @Nullable Translucency<T> translucent;
    private final List<ItemSocket<T>> sockets = new ArrayList<>();
    private boolean deathFlip = true;

    /** Binds the armature; configure the renderer through its builder methods. */
    public ArmatureMobRenderer(EntityRendererProvider.Context context, Armature armature, float shadowRadius) {
        super(context, new LayerModel<>(), shadowRadius);
        this.settings = new ArmatureRenderSettings<>(armature);
    }

    /** The provider form of the above. */
    public static <T extends LivingEntity> EntityRendererProvider<T> of(Armature armature, float shadowRadius, Consumer<ArmatureMobRenderer<T>> configure) {
        return context -> {
            ArmatureMobRenderer<T> renderer = new ArmatureMobRenderer<>(context, armature, shadowRadius);
            configure.accept(renderer);
            return renderer;
        };
    }

    /** The provider form of {@code new ArmatureMobRenderer<>(context, armature, shadowRadius)}. */
    public static <T extends LivingEntity> EntityRendererProvider<T> of(Armature armature, float shadowRadius) {
        return of(armature, shadowRadius, renderer -> {

        });
    }

    /** The bound armature. */
    public Armature armature() {
        return this.settings.armature;
    }

    /** Adds an animation setup run for each entity. */
    public ArmatureMobRenderer<T> animate(Consumer<Animator> setup) {
        this.settings.setups.add(setup);
        return this;
    }

    /** Entity-specific texture: slot 0 draws this. */
    public ArmatureMobRenderer<T> texture(Function<T, @Nullable ResourceLocation> texture) {
        this.settings.texture = texture;
        return this;
    }

    /** Picks the armature per entity. */
    public ArmatureMobRenderer<T> armature(Function<T, @Nullable Armature> pick) {
        this.settings.picker = pick;
        return this;
    }

    /** Per-entity tint over the drawn model, ARGB. */
    public ArmatureMobRenderer<T> tint(Tint<T> tint) {
        this.tint = tint;
        return this;
    }

    /** Per-entity translucency pass, for live fades. */
    public ArmatureMobRenderer<T> translucent(Translucency<T> translucent) {
        this.translucent = translucent;
        return this;
    }

    /**
     * Per-entity glow strength, passed to
     * {@link ArmatureDraw.Style#glow(float)}.
     */
    public ArmatureMobRenderer<T> glow(GlowStrength<T> glow) {
        this.glow = glow;
        return this;
    }

    /** Scale applied to the armature on top of the entity's own scale. */
    public ArmatureMobRenderer<T> scale(float scale) {
        this.settings.scale = scale;
        return this;
    }

    /** Rolls ninety degrees when dead; on by default. */
    public ArmatureMobRenderer<T> deathFlip(boolean flip) {
        this.deathFlip = flip;
        return this;
    }

    /**
     * Draws something strapped to the named point, every frame — a hat, a
     * lantern. For equipped items prefer {@link #holdItem}.
     */
    public ArmatureMobRenderer<T> attach(String point, ArmatureAttachment attachment) {
        this.settings.attachments.add(new ArmatureRenderSettings.Attached(point, attachment));
        return this;
    }

    /**
     * Draws the item in the given equipment slot at the named point, held like
     * in a hand: right-hand display by default, left-hand for the offhand.
     */
    public ArmatureMobRenderer<T> holdItem(String point, EquipmentSlot slot) {
        // Only OFFHAND uses the left-hand display; every other slot, armor included, uses the
        // right-hand display.
        ItemDisplayContext display = slot == EquipmentSlot.OFFHAND ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        return this.socket(new ItemSocket<T>(point, entity -> entity.getItemBySlot(slot), display).held());
    }

    /** Draws any item at the named point, through {@link ItemSocket}'s knobs. */
    public ArmatureMobRenderer<T> socket(ItemSocket<T> socket) {
        this.sockets.add(socket);
        return this;
    }

    /**
     * The entity-specific tint: final color multiplier, ARGB.
     */
    @FunctionalInterface
    public interface Tint<T> {

        /** The tint for this entity. */
        int argb(T entity, float partialTicks);
    }

    /**
     * Whether the translucent pass must run this frame (see {@link
     * ArmatureDraw.Style#translucent()})
     */
    @FunctionalInterface
    public interface Translucency<T> {

        /** {@code true} routes this entity's models through the translucent pass. */
        boolean translucent(T entity, float partialTicks);
    }

    /**
     * An entity's glow: the emission strength for {@link
     * ArmatureDraw.Style#glow(float)}.
     */
    @FunctionalInterface
    public interface GlowStrength<T> {

        /** The strength for this entity. */
        float strength(T entity, float partialTicks);
    }

    /** Sets up the animator before each frame draws. Empty by default. */
    protected void setupAnimator(Animator animator, T entity) {

    }

    public State createRenderState() {
        return this.state;
    }

    public void extractRenderState(T entity, State state, float partialTicks) {
        state.x = Mth.lerp(partialTicks, entity.xo, entity.getX());
        state.y = Mth.lerp(partialTicks, entity.yo, entity.getY());
        state.z = Mth.lerp(partialTicks, entity.zo, entity.getZ());
        // rotLerp wraps across 360: going from 350 to 10 at partialTicks 0.5 gives 0, not 180.
        state.bodyRot = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
        state.scale = entity.getScale();
        state.partialTicks = partialTicks;

        // Visibility, glowing and hurt overlay, decided as LivingEntityRenderer does.
        Minecraft minecraft = Minecraft.getInstance();
        state.bodyVisible = this.isBodyVisible(entity);
        // With no local player this is false, so a hidden body takes the ghost path.
        state.isInvisibleToPlayer = minecraft.player != null && entity.isInvisibleTo(minecraft.player);
        state.appearsGlowing = minecraft.shouldEntityAppearGlowing(entity);
        // Carries the red hurt tint and the white flash progress.
        state.overlayCoords = getOverlayCoords(entity, this.getWhiteOverlayProgress(entity, partialTicks));

        // Per-frame animation from the game clock; the resulting frame is
        // detached from the entity.
        Armature armature = this.settings.armatureFor(entity);
        Animator animator = this.settings.animator(entity, armature, created -> setupAnimator(created, entity));
        BakedArmature baked = armature.get();
        // Entity scale times renderer scale. Unlike ArmatureEntityRenderer there is no pitch, and
        // the death flip isn't part of this matrix.
        float scale = entity.getScale() * this.settings.scale;
        Matrix4f modelToWorld = new Matrix4f().translation((float) state.x, (float) state.y, (float) state.z)
                .rotateY((180 - state.bodyRot) * Mth.DEG_TO_RAD).scale(scale)
                .mul(ArmatureDraw.modelTransform(baked));
        state.frame = animator.update(GameClock.seconds(), partialTicks, modelToWorld);
        state.texture = this.settings.texture != null ? this.settings.texture.apply(entity) : null;
        state.modelScale = this.settings.scale;
        // Defaults are glow 1 and tint -1, which is 0xFFFFFFFF, opaque white, leaving colors
        // unchanged.
        state.glow = this.glow != null ? this.glow.strength(entity, partialTicks) : 1f;
        state.tint = this.tint != null ? this.tint.argb(entity, partialTicks) : -1;
        state.translucent = this.translucent != null && this.translucent.translucent(entity, partialTicks);

        // The socket items, read now; the seed varies item rendering per entity.
        state.seed = entity.getId();
        // Cleared because State is shared; afterwards items stay index-aligned with sockets.
        state.items.clear();
        for (ItemSocket<T> socket : this.sockets) {
            state.items.add(socket.stack().apply(entity));
        }
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        ResourceLocation texture = this.settings.texture != null ? this.settings.texture.apply(entity) : null;
        return texture != null ? texture : this.settings.armatureFor(entity).get().texture(0);
    }

    @Override
    protected float getFlipDegrees(T entity) {
        // Returning 0 keeps the entity upright while dying.
        return this.deathFlip ? 90f : 0;
    }

    @Override
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        if (super.shouldRender(entity, frustum, camX, camY, camZ)) {
            return true;
        }
        return entity.shouldRender(camX, camY, camZ) && frustum.isVisible(this.getBoundingBoxForCulling(entity));
    }

    protected AABB getBoundingBoxForCulling(T entity) {
        AABB box = entity.getBoundingBoxForCulling();
        BakedArmature armature = this.settings.armatureFor(entity).get();
        if (armature.isEmpty()) {
            return box;
        }
        // The model can reach beyond the collision box, so the cull box also
        // covers the model's scaled bounds around the entity.
        AABB bounds = armature.bounds();
        float scale = armature.scale() / 16f * this.settings.scale * entity.getScale();
        // Horizontal reach uses only X and Z, since the model turns around Y alone. The vertical
        // range keeps the real minY and maxY.
        double reach = Math.max(Math.max(Math.abs(bounds.minX), Math.abs(bounds.maxX)),
                Math.max(Math.abs(bounds.minZ), Math.abs(bounds.maxZ))) * scale;
        // Bounds y -2..30 with armature scale 1, renderer scale 1 and entity scale 2 give scale
        // 0.125, so y runs from -0.25 to 3.75 around the entity.
        AABB model = new AABB(entity.getX() - reach, entity.getY() + bounds.minY * scale, entity.getZ() - reach,
                entity.getX() + reach, entity.getY() + bounds.maxY * scale, entity.getZ() + reach);
        return box.minmax(model);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int light) {
        // super.render calls scale(), which draws the armature from the
        // stashed state and buffers.
        State state = this.createRenderState();
        this.extractRenderState(entity, state, partialTicks);
        state.lightCoords = light;
        // Cleared in finally so a throw in super.render can't leave stale state for a later
        // scale() call.
        this.drawing = state;
        this.drawingBuffers = buffers;
        try {
            super.render(entity, entityYaw, partialTicks, poseStack, buffers, light);
        } finally {
            this.drawing = null;
            this.drawingBuffers = null;
        }
    }

    @Override
    protected @Nullable RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // The armature draws itself in scale(); the placeholder model draws nothing.
        return null;
    }

    @Override
    protected void scale(T entity, PoseStack poseStack, float partialTicks) {
        // super.scale runs first to keep the inherited per-type scaling.
        super.scale(entity, poseStack, partialTicks);
        State state = this.drawing;
        MultiBufferSource buffers = this.drawingBuffers;
        if (state == null || buffers == null) {
            return;
        }
        // Applied outside the push, so this scale stays on the stack for everything super.render
        // draws after scale() returns.
        poseStack.scale(state.modelScale, state.modelScale, state.modelScale);
        poseStack.pushPose();
        // Undoes the model flip applied before scale().
        poseStack.scale(-1, -1, 1);
        this.submit(state, poseStack, buffers, this.entityRenderDispatcher.camera);
        poseStack.popPose();
    }

    /**
     * Draws the extracted state: the armature, its attachments and the socket
     * items. An invisible entity draws as a ghost when the player can still
     * see it, or only as a glowing outline otherwise.
     */
    public void submit(State state, PoseStack poseStack, MultiBufferSource buffers, Camera camera) {
        boolean body = state.bodyVisible;
        // A ghost is a hidden body that the local player can still see.
        boolean ghost = !body && !state.isInvisibleToPlayer;
        // Nothing is drawn unless the body is visible, a ghost, or glowing.
        if (state.frame == null || !(body || ghost || state.appearsGlowing)) {
            return;
        }

        ResourceLocation texture = state.texture;
        ArmatureDraw.Style style = ArmatureDraw.Style.lit(state.lightCoords).overlay(state.overlayCoords)
                .color(state.tint).glow(state.glow)
                .texture(texture == null ? null : (slot -> slot == 0 ? texture : null));
        if (state.translucent) {
            style = style.translucent();
        }
        if (ghost) {
            // Replaces any tint with white at alpha 0x26 (38 of 255, about 15 percent).
            style = style.ghost().color(0x26FFFFFF);
        } else if (!body) {
            // hidden but glowing: only the outline is drawn, without attachments or items
            style = style.outlineOnly();
        }
        ArmatureDraw.submit(state.frame, poseStack, buffers, style);
        // Outline-only draws stop here, so attachments and socket items are skipped.
        if (!body && !ghost) {
            return;
        }

        this.settings.submitAttachments(state.frame, poseStack, buffers, state.lightCoords);
        Minecraft minecraft = Minecraft.getInstance();
        // Bounded by both lists, because sockets added after extraction have no item yet.
        for (int i = 0; i < this.sockets.size() && i < state.items.size(); i++) {
            ItemStack item = state.items.get(i);
            if (item.isEmpty()) {
                continue;
            }
            ItemSocket<T> socket = this.sockets.get(i);
            poseStack.pushPose();
            // moveTo leaves the stack untouched on a missing point; the push and pop still pair
            // either way.
            if (ArmaturePoints.moveTo(state.frame, socket.point(), poseStack)) {
                socket.transform(poseStack);
                // The left-hand flag is true only for the left-hand display, which mirrors the
                // item.
                minecraft.getItemRenderer().renderStatic(null, item, socket.display(),
                        socket.display() == ItemDisplayContext.THIRD_PERSON_LEFT_HAND, poseStack, buffers,
                        minecraft.level, state.lightCoords, OverlayTexture.NO_OVERLAY, state.seed + i);
            }
            poseStack.popPose();
        }
    }

    /** Everything {@link #submit} needs, detached from the live entity object. */
    public static class State {

        /** The drawable result: the flat transform and matched slots. */
        public @Nullable ArmatureFrame frame;
        /** The texture to draw, when entity-specific; {@code null} for the armature's own. */
        public @Nullable ResourceLocation texture;
        public double x;
        public double y;
        public double z;
        /** Degrees. */
        public float bodyRot;
        public float scale = 1f;
        public float partialTicks;
        public int lightCoords;
        public int overlayCoords = OverlayTexture.NO_OVERLAY;
        public boolean bodyVisible = true;
        public boolean isInvisibleToPlayer;
        public boolean appearsGlowing;
        /** The renderer's model scale. */
        public float modelScale = 1f;
        public float glow = 1f;
        /** ARGB. */
        public int tint = -1;
        public boolean translucent;
        public final List<ItemStack> items = new ArrayList<>();
        /**
         * Set from the entity id during extraction.
         */
        int seed;
    }

    /**
     * Placeholder model for {@link LivingEntityRenderer}; it draws nothing,
     * the armature is drawn separately.
     */
    public static final class LayerModel<T extends LivingEntity> extends EntityModel<T> {

        @Override
        public void setupAnim(T state, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {

        }

        @Override
        public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {

        }
    }

    /** Rotates the pose stack into a hand grip orientation. */
    static void handTransform(PoseStack poseStack) {
        poseStack.scale(-1, -1, 1); // per-axis negatable scale: a mirror
        poseStack.mulPose(Axis.XP.rotationDegrees(-90));
        poseStack.mulPose(Axis.YP.rotationDegrees(180));
    }
}
