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
 * A {@link LivingEntityRenderer} that draws the {@link Armature} instead of a vanilla
 * model. The model is an empty {@link LayerModel}; the armature is submitted from the
 * scale hook, inside the pose the base class sets up for the body.
 *
 * <p>Use it as a {@link EntityRendererProvider} through {@link #of}.</p>
 *
 * <hr><br>
 *
 * <code>ArmatureMobRenderer&lt;T extends {@link LivingEntity}&gt;</code>
 */
public class ArmatureMobRenderer<T extends LivingEntity> extends LivingEntityRenderer<T, ArmatureMobRenderer.LayerModel<T>> {

    /** Per-entity glow strength; without one the strength is <code>1</code>. */
    @FunctionalInterface
    public interface GlowStrength<T> {
        /**
         * Without one, the strength is 1.
         */
        float strength(T entity, float partialTicks);
    }

    /** Entity-driven ARGB tint. */
    @FunctionalInterface
    public interface Tint<T> {
        int argb(T entity, float partialTicks);
    }

    /** Per-entity switch for translucent drawing. */
    @FunctionalInterface
    public interface Translucency<T> {
        boolean translucent(T entity, float partialTicks);
    }

    /**
     * The per-frame state handed from {@link #extractRenderState} to {@link #submit}.
     * Allocated once and reused.
     */
    public static class State {
        public @Nullable ArmatureFrame frame;
        public @Nullable ResourceLocation texture;
        public double x, y, z;
        public float bodyRot;
        public float scale = 1.0F;
        public float partialTicks;
        public int lightCoords;
        public int overlayCoords = OverlayTexture.f_118083_;
        public boolean bodyVisible = true;
        public boolean isInvisibleToPlayer;
        public boolean appearsGlowing;
        public float modelScale = 1.0F;
        public float glow = 1.0F;
        /**
         * -1 is 0xFFFFFFFF, the default when no Tint is set.
         */
        public int tint = -1;
        public boolean translucent;
        /** Extracted carried items, one slot per {@link ItemSocket}. */
        public final List<ItemStack> items = new ArrayList<>();
        /** Seed for item rendering, from the entity id. */
        int seed;
    }

    /** Empty model: the base class requires one, but this one never draws itself. */
    public static final class LayerModel<T extends LivingEntity> extends EntityModel<T> {
        @Override
        public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}

        /**
         * Draws nothing; the armature is submitted from the scale hook instead.
         */
        public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {}
    }

    private final ArmatureRenderSettings<T> settings;
    /**
     * One State reused for every entity, as in ArmatureEntityRenderer.
     */
    private final State state = new State();

    /** The state being drawn, handed to the scale hook. */
    private @Nullable State drawing;
    private @Nullable MultiBufferSource drawingBuffers;

    private @Nullable GlowStrength<T> glow;
    private @Nullable Tint<T> tint;
    private @Nullable Translucency<T> translucent;
    private final List<ItemSocket<T>> sockets = new ArrayList<>();
    private boolean deathFlip = true;

    public ArmatureMobRenderer(EntityRendererProvider.Context context, Armature armature, float shadowRadius) {
        super(context, new LayerModel<>(), shadowRadius);
        this.settings = new ArmatureRenderSettings<>(armature);
    }

    /**
     * A provider with a fixed <code>armature</code>, then <code>configure</code> applied.
     */
    public static <T extends LivingEntity> EntityRendererProvider<T> of(Armature armature, float shadowRadius, Consumer<ArmatureMobRenderer<T>> configure) {
        return context -> {
            ArmatureMobRenderer<T> renderer = new ArmatureMobRenderer<>(context, armature, shadowRadius);
            configure.accept(renderer);
            return renderer;
        };
    }

    public static <T extends LivingEntity> EntityRendererProvider<T> of(Armature armature, float shadowRadius) {
        return of(armature, shadowRadius, renderer -> {});
    }

    public Armature armature() { return this.settings.armature; }

    /** Add an {@link Animator} setup. */
    public ArmatureMobRenderer<T> animate(Consumer<Animator> setup) { this.settings.setups.add(setup); return this; }
    public ArmatureMobRenderer<T> texture(Function<T, @Nullable ResourceLocation> texture) { this.settings.texture = texture; return this; }

    /** An armature that depends on the entity, e.g. an angry or age variant. */
    public ArmatureMobRenderer<T> armature(Function<T, @Nullable Armature> pick) { this.settings.picker = pick; return this; }

    public ArmatureMobRenderer<T> tint(Tint<T> tint) { this.tint = tint; return this; }
    /** Per-entity switch to translucent drawing. */
    public ArmatureMobRenderer<T> translucent(Translucency<T> translucent) { this.translucent = translucent; return this; }
    /** Scale the whole model, about the entity anchor. Default <code>1</code>. */
    public ArmatureMobRenderer<T> scale(float scale) { this.settings.scale = scale; return this; }
    /** Whether the model flips on its side on death. On by default. */
    public ArmatureMobRenderer<T> deathFlip(boolean flip) { this.deathFlip = flip; return this; }
    public ArmatureMobRenderer<T> attach(String point, ArmatureAttachment attachment) { this.settings.attachments.add(new ArmatureRenderSettings.Attached(point, attachment)); return this; }

    /**
     * Draw the item in <code>slot</code> at <code>point</code>, read from the entity on
     * each extract. The off hand uses the left-hand display.
     */
    public ArmatureMobRenderer<T> holdItem(String point, EquipmentSlot slot) {
        // Every slot other than OFFHAND, armor slots included, uses the right-hand display.
        ItemDisplayContext display = slot == EquipmentSlot.OFFHAND
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        // The supplier is applied on every extract, so the item follows the entity's current
        // stack.
        return this.socket(new ItemSocket<T>(point, entity -> entity.m_6844_(slot), display).held());
    }

    public ArmatureMobRenderer<T> socket(ItemSocket<T> socket) { this.sockets.add(socket); return this; }
    public ArmatureMobRenderer<T> glow(GlowStrength<T> glow) { this.glow = glow; return this; }

    /** Per-entity animator setup, run after the shared setups. No-op by default. */
    protected void setupAnimator(Animator animator, T entity) {}

    public State createRenderState() { return this.state; }

    /**
     * Extract the entity into <code>state</code>.
     */
    public void extractRenderState(T entity, State state, float partialTicks) {
        state.x = Mth.m_14139_(partialTicks, entity.f_19854_, entity.m_20185_());
        state.y = Mth.m_14139_(partialTicks, entity.f_19855_, entity.m_20186_());
        state.z = Mth.m_14139_(partialTicks, entity.f_19856_, entity.m_20189_());
        state.bodyRot = Mth.m_14189_(partialTicks, entity.f_20884_, entity.f_20883_);
        state.scale = entity.m_6134_();
        state.partialTicks = partialTicks;

        Minecraft minecraft = Minecraft.m_91087_();
        state.bodyVisible = this.m_5933_(entity);
        // With no local player this stays false, so a hidden body then counts as a ghost.
        state.isInvisibleToPlayer = minecraft.f_91074_ != null && entity.m_20177_(minecraft.f_91074_);
        state.appearsGlowing = minecraft.m_91314_(entity);
        state.overlayCoords = LivingEntityRenderer.m_115338_(entity, this.m_6931_(entity, partialTicks));

        // The armature variant for this entity, resolved once per extract.
        Armature drawn = this.settings.armatureFor(entity);
        // Uses the picked variant, unlike the overload ArmatureEntityRenderer calls, which always
        // takes the default armature.
        Animator animator = this.settings.animator(entity, drawn, animator0 -> setupAnimator(animator0, entity));
        BakedArmature armature = drawn.get();
        // The entity's own scale times the configured one; for example, 0.5 and 2 give 1.
        float scale = entity.m_6134_() * this.settings.scale;
        Matrix4f modelToWorld = new Matrix4f()
                .translation((float) state.x, (float) state.y, (float) state.z)
                .rotateY((180.0F - state.bodyRot) * ((float) Math.PI / 180F))
                .scale(scale)
                .mul(ArmatureDraw.modelTransform(armature));

        state.frame = animator.update(GameClock.seconds(), partialTicks, modelToWorld);
        state.texture = this.settings.texture != null ? this.settings.texture.apply(entity) : null;
        state.modelScale = this.settings.scale;
        state.glow = this.glow != null ? this.glow.strength(entity, partialTicks) : 1.0F;
        state.tint = this.tint != null ? this.tint.argb(entity, partialTicks) : -1;
        // Without a switch, drawing is never translucent.
        state.translucent = this.translucent != null && this.translucent.translucent(entity, partialTicks);
        state.seed = entity.m_19879_();
        // Cleared first because State is reused; the refill keeps items index-aligned with
        // sockets.
        state.items.clear();
        for (ItemSocket<T> socket : this.sockets) state.items.add(socket.stack().apply(entity));
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        ResourceLocation texture = this.settings.texture != null ? this.settings.texture.apply(entity) : null;
        // Falls back to the picked variant's slot 0, so each variant shows its own texture.
        return texture != null ? texture : this.settings.armatureFor(entity).get().texture(0);
    }

    /**
     * The flip angle on death: 90, or none when the death flip is off.
     */
    protected float m_6441_(T entity) { return this.deathFlip ? 90.0F : 0.0F; }

    /**
     * Also draws the entity when the model's bounds are in view though its hitbox is not.
     */
    @Override
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        if (super.m_5523_(entity, frustum, camX, camY, camZ)) return true;
        // Both the entity's own check at the camera and the widened box must pass.
        return entity.m_6000_(camX, camY, camZ) && frustum.m_113029_(this.getBoundingBoxForCulling(entity));
    }

    /**
     * The hitbox joined with the model's upright bounds, scaled by the entity's scale.
     */
    protected AABB getBoundingBoxForCulling(T entity) {
        AABB box = entity.m_6921_();
        BakedArmature armature = this.settings.armatureFor(entity).get();
        // An empty armature has no bounds, so the hitbox alone is used.
        if (armature.isEmpty()) return box;
        AABB bounds = armature.bounds();
        // For example, armature scale 1, scale 2 and entity scale 0.5 give 1/16 × 2 × 0.5 = 1/16.
        float scale = armature.scale() / 16.0F * this.settings.scale * entity.m_6134_();
        // Only X and Z set the horizontal reach, since this renderer turns only about Y; the
        // vertical extent keeps the model's own min and max.
        double reach = Math.max(Math.max(Math.abs(bounds.f_82288_), Math.abs(bounds.f_82291_)),
                Math.max(Math.abs(bounds.f_82290_), Math.abs(bounds.f_82293_))) * scale;
        // For example, Y bounds of 0 to 32 at scale 1/16 span from the entity's y to y + 2.
        AABB model = new AABB(entity.m_20185_() - reach, entity.m_20186_() + bounds.f_82289_ * scale, entity.m_20189_() - reach,
                entity.m_20185_() + reach, entity.m_20186_() + bounds.f_82292_ * scale, entity.m_20189_() + reach);
        return box.m_82367_(model);
    }

    /**
     * Extract, then hand the state and buffers to the scale hook for the base render.
     */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int light) {
        State state = this.createRenderState();
        this.extractRenderState(entity, state, partialTicks);
        state.lightCoords = light;
        // Set before the base render so the scale hook can find the state and buffers.
        this.drawing = state;
        this.drawingBuffers = buffers;
        try {
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffers, light);
        } finally {
            this.drawing = null;
            this.drawingBuffers = null;
        }
    }

    /** The vanilla body never draws: the armature is submitted instead. */
    @Nullable
    protected RenderType m_7225_(T entity, boolean bodyVisible, boolean translucent, boolean glowing) { return null; }

    /**
     * The scale hook. The armature is submitted here, in the pose the base class has
     * set up for the body, while {@link #m_7392_} has a state and buffers in hand.
     */
    @Override
    protected void m_7546_(T entity, PoseStack poseStack, float partialTicks) {
        // The base scale runs first, so the armature sits inside the base class's body pose.
        super.m_7546_(entity, poseStack, partialTicks);
        State state = this.drawing;
        MultiBufferSource buffers = this.drawingBuffers;
        if (state == null || buffers == null) return;

        // Outside the push, so this scale stays applied after the hook returns; the flip below
        // does not.
        poseStack.m_85841_(state.modelScale, state.modelScale, state.modelScale);
        // Flip X and Y back for the armature.
        poseStack.m_85836_();
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        this.submit(state, poseStack, buffers, this.f_114476_.f_114358_);
        poseStack.m_85849_();
    }

    /** Draw the extracted frame, its attachments and carried items. */
    public void submit(State state, PoseStack poseStack, MultiBufferSource buffers, Camera camera) {
        boolean bodyVisible = state.bodyVisible;
        // A ghost is a hidden body that the player is not blind to.
        boolean ghost = !bodyVisible && !state.isInvisibleToPlayer;
        // Invisible mobs the player may still see, and glowing ones, still draw.
        if (state.frame == null || !(bodyVisible || ghost || state.appearsGlowing)) return;

        ResourceLocation texture = state.texture;
        ArmatureDraw.Style style = ArmatureDraw.Style.lit(state.lightCoords)
                .overlay(state.overlayCoords)
                .color(state.tint)
                .glow(state.glow)
                .texture(texture == null ? null : slot -> slot == 0 ? texture : null);
        if (state.translucent) style = style.translucent();
        // A ghost replaces the tint with a fixed ARGB colour; a body that is only glowing draws
        // just its outline.
        if (ghost) style = style.ghost().color(0x26FFFFFF);
        else if (!bodyVisible) style = style.outlineOnly();
        ArmatureDraw.submit(state.frame, poseStack, buffers, style);
        // An outline-only draw skips attachments and items.
        if (!bodyVisible && !ghost) return;
        this.settings.submitAttachments(state.frame, poseStack, buffers, state.lightCoords);
        Minecraft minecraft = Minecraft.m_91087_();
        // Bounded by both sizes, in case sockets are added after the last extract.
        for (int i = 0; i < this.sockets.size() && i < state.items.size(); i++) {
            ItemStack item = state.items.get(i);
            if (item.m_41619_()) continue;
            ItemSocket<T> socket = this.sockets.get(i);
            // Pushed before moveTo so the pop undoes both the point move and the socket transform.
            poseStack.m_85836_();
            if (ArmaturePoints.moveTo(state.frame, socket.point(), poseStack)) {
                socket.transform(poseStack);
                minecraft.m_91291_().m_269491_(null, item, socket.display(),
                        socket.display() == ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                        poseStack, buffers, minecraft.f_91073_, state.lightCoords, OverlayTexture.f_118083_, state.seed + i);
            }
            poseStack.m_85849_();
        }
    }

    /** Scales by (-1, -1, 1), then turns -90 degrees about X and 180 degrees about Y. */
    static void handTransform(PoseStack poseStack) {
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
    }
}
