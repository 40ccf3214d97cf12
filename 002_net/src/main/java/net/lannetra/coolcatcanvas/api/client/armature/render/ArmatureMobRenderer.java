/*
 * Draws a living entity through a baked armature and exposes builder-style calls for configuring
 * it. Most configuration lives in a shared settings object, while glow, tint, translucency, item
 * sockets and death flip stay on the renderer. Each frame, extractRenderState picks the armature,
 * fetches its cached animator, advances it with a model-to-world matrix and copies the frame,
 * texture, colour values and resolved item stacks into State. submit then reads that State to draw
 * the armature, attachments, socket items, vanilla layers, leashes and name. Sockets are matched
 * to State items by list index, so configure sockets before rendering begins.
 */
package net.lannetra.coolcatcanvas.api.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureDraw;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.armature.BakedArmature;
import net.lannetra.coolcatcanvas.internal.client.GameClock;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** A {@link LivingEntity} rendered as a baked {@link Armature}, opened for one-line configuration. */
public class ArmatureMobRenderer<T extends LivingEntity>
        extends LivingEntityRenderer<T, ArmatureMobRenderer.State, ArmatureMobRenderer.LayerModel> {
    /**
     * Holds the default armature, the animator setups, the attachments, the texture and armature
     * pickers, and the extra model scale.
     */
    private final ArmatureRenderSettings<T> settings;
    /**
     * Socket i corresponds to State.items entry i in both extractRenderState and submit.
     */
    private final List<ItemSocket<T>> sockets = new ArrayList<>();
    private @Nullable GlowStrength<T> glow;
    private @Nullable Tint<T> tint;
    private @Nullable Translucency<T> translucent;
    private boolean deathFlip = true;

    public ArmatureMobRenderer(EntityRendererProvider.Context context, Armature armature, float shadowRadius) {
        super(context, new LayerModel(), shadowRadius);
        this.settings = new ArmatureRenderSettings<>(armature);
    }

    /** A renderer provider with optional configuration, e.g. {@code of(ZOMBIE, 0.5F, r -> r.animate(...))}. */
    public static <T extends LivingEntity> EntityRendererProvider<T> of(Armature armature, float shadowRadius,
                                                                        Consumer<ArmatureMobRenderer<T>> configure) {
        // Each context gets a new renderer, and configure runs once on it before the provider
        // returns it.
        return context -> {
            var renderer = new ArmatureMobRenderer<T>(context, armature, shadowRadius);
            configure.accept(renderer);
            return renderer;
        };
    }

    /** A plain renderer provider, e.g. {@code of(ZOMBIE, 0.5F)}. */
    public static <T extends LivingEntity> EntityRendererProvider<T> of(Armature armature, float shadowRadius) {
        return of(armature, shadowRadius, renderer -> {});
    }

    public Armature armature() {
        return settings.armature;
    }

    /** Adds a setup step run on each entity's animator. */
    public ArmatureMobRenderer<T> animate(Consumer<Animator> setup) {
        // The setups are passed to the animator creation callback, so they apply to animators
        // created after this call.
        settings.setups.add(setup);
        return this;
    }

    /** Derives the texture from the entity (or returns {@code null} to use the default). */
    @SuppressWarnings("unused")
    public ArmatureMobRenderer<T> texture(Function<T, @Nullable ResourceLocation> texture) {
        // When the function returns null, getTextureLocation falls back to texture slot 0 of the
        // frame's armature.
        settings.texture = texture;
        return this;
    }

    /** Picks an armature per entity. */
    public ArmatureMobRenderer<T> armature(Function<T, @Nullable Armature> pick) {
        // When the picker returns null, armatureFor falls back to the constructor's armature.
        settings.picker = pick;
        return this;
    }

    @SuppressWarnings("unused")
    public ArmatureMobRenderer<T> tint(Tint<T> tint) {
        // The returned ARGB is multiplied into the model tint in submit. A result of -1 is treated
        // as no tint.
        this.tint = tint;
        return this;
    }

    @SuppressWarnings("unused")
    public ArmatureMobRenderer<T> translucent(Translucency<T> translucent) {
        this.translucent = translucent;
        return this;
    }

    /** Scales the model about the entity's feet. */
    public ArmatureMobRenderer<T> scale(float scale) {
        // The scale is multiplied with the entity's own scale when the animation matrix and the
        // culling box are built, and it is also stored as State.modelScale for submit.
        settings.scale = scale;
        return this;
    }

    /** Whether the model rolls over when the entity dies (default {@code true}). */
    @SuppressWarnings("unused")
    public ArmatureMobRenderer<T> deathFlip(boolean flip) {
        this.deathFlip = flip;
        return this;
    }

    /** Renders {@code attachment} at {@code point}, following the animation, for every entity. */
    public ArmatureMobRenderer<T> attach(String point, ArmatureAttachment attachment) {
        settings.attachments.add(new ArmatureRenderSettings.Attached(point, attachment));
        return this;
    }

    /** Shows the stack of {@code slot} at {@code point}, rendered as a held item. */
    @SuppressWarnings("unused")
    public ArmatureMobRenderer<T> holdItem(String point, EquipmentSlot slot) {
        // OFFHAND uses the left-hand display context, and every other slot uses the right hand.
        var display = slot == EquipmentSlot.OFFHAND
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        return socket(new ItemSocket<T>(point, entity -> entity.getItemBySlot(slot), display).held());
    }

    /** Shows an entity-dependent stack at a {@link ItemSocket socket}, following the animation. */
    @SuppressWarnings("unused")
    public ArmatureMobRenderer<T> socket(ItemSocket<T> socket) {
        sockets.add(socket);
        return this;
    }

    /** Sets how strongly the model glows (default 1). */
    public ArmatureMobRenderer<T> glow(GlowStrength<T> glow) {
        this.glow = glow;
        return this;
    }

    @FunctionalInterface public interface Tint<T> { int argb(T entity, float partialTick); }
    @FunctionalInterface public interface Translucency<T> { boolean translucent(T entity, float partialTick); }
    @FunctionalInterface public interface GlowStrength<T> { float strength(T entity, float partialTick); }

    /** Override to set up a new animator for the entity; runs after the {@code animate(...)} setups. */
    protected void setupAnimator(Animator animator, T entity) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(T entity, State state, float partialTick) {
        // Runs first because it fills x, y, z, bodyRot and the other base fields that are read
        // below.
        super.extractRenderState(entity, state, partialTick);
        var armature = settings.armatureFor(entity);
        // The animator is cached per entity and picked armature. On creation it receives the
        // configured setups followed by setupAnimator.
        var animator = settings.animator(entity, armature, created -> setupAnimator(created, entity));
        var baked = armature.get();
        float scale = entity.getScale() * settings.scale;
        // Points are transformed by modelTransform, then the scale, then the yaw, then the
        // translation. 0.017453292 converts degrees to radians, so bodyRot 0 gives rotateY(180°),
        // which is π radians.
        var modelToWorld = new Matrix4f().translation((float) state.x, (float) state.y, (float) state.z)
                .rotateY((180.0F - state.bodyRot) * 0.017453292F).scale(scale).mul(ArmatureDraw.modelTransform(baked));
        state.frame = animator.update(GameClock.seconds(), partialTick, modelToWorld);
        state.texture = settings.texture != null ? settings.texture.apply(entity) : null;
        // Kept separately because submit applies the extra model scale to the pose stack after the
        // rotations.
        state.modelScale = settings.scale;
        state.glow = glow != null ? glow.strength(entity, partialTick) : 1.0F;
        // -1 acts as the "no tint" sentinel checked in submit.
        state.tint = tint != null ? tint.argb(entity, partialTick) : -1;
        state.translucent = translucent != null && translucent.translucent(entity, partialTick);
        while (state.items.size() < sockets.size()) state.items.add(new ItemStackRenderState());
        // The list only grows, and its entries are reused across frames. An empty stack clears its
        // entry so that submit skips it.
        for (int i = 0; i < sockets.size(); i++) {
            var socket = sockets.get(i);
            var rendered = state.items.get(i);
            var stack = socket.stack().apply(entity);
            if (stack.isEmpty()) rendered.clear();
            else itemModelResolver.updateForLiving(rendered, stack, socket.display(), entity);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(State state) {
        // Uses the per-entity texture first, then slot 0 of the frame's armature, then slot 0 of
        // the default armature when no frame exists yet.
        return state.texture != null ? state.texture
                : (state.frame != null ? state.frame.armature().texture(0) : settings.armature.get().texture(0));
    }

    protected float getFlipDegrees() {
        // The vanilla death rotation reads this angle, so returning 0 disables the roll.
        return deathFlip ? 90.0F : 0.0F;
    }

    @Override
    protected AABB getBoundingBoxForCulling(T entity, float partialTick) {
        var source = super.getBoundingBoxForCulling(entity, partialTick);
        var baked = settings.armatureFor(entity).get();
        if (baked.isEmpty()) return source;
        var local = baked.bounds();
        // Model units are converted to blocks. For example, baked scale 1, settings scale 2 and
        // entity scale 1 give 1/16 × 2 = 0.125.
        float unit = baked.scale() / 16.0F * settings.scale * entity.getScale();
        // The largest absolute X or Z extent is used on both axes, so the square box covers the
        // model at any yaw.
        double horizontal = Math.max(
                Math.max(Math.abs(local.minX), Math.abs(local.maxX)),
                Math.max(Math.abs(local.minZ), Math.abs(local.maxZ))) * unit;
        var model = new AABB(
                entity.getX() - horizontal, entity.getY() + local.minY * unit, entity.getZ() - horizontal,
                entity.getX() + horizontal, entity.getY() + local.maxY * unit, entity.getZ() + horizontal);
        // The result is the union of the vanilla box and the model box, so culling never shrinks
        // below the vanilla box.
        return source.minmax(model);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // A sleeping entity is shifted against the bed direction by eyeHeight - 0.1, so the head
        // lands on the pillow.
        if (state.hasPose(Pose.SLEEPING)) {
            var orientation = state.bedOrientation;
            if (orientation != null) {
                float headOffset = state.eyeHeight - 0.1F;
                poseStack.translate(-orientation.getStepX() * headOffset, 0.0F, -orientation.getStepZ() * headOffset);
            }
        }
        float scale = state.scale;
        poseStack.scale(scale, scale, scale);
        // Applies the vanilla body yaw and death flip after the entity scale and before the extra
        // model scale.
        setupRotations(state, poseStack, state.bodyRot, scale);
        poseStack.scale(state.modelScale, state.modelScale, state.modelScale);
        boolean visible = isBodyVisible(state);
        // A ghost is a hidden body that is still not invisible to the viewing player. It is drawn
        // at alpha 0x26 over white, which replaces any tint.
        boolean ghost = !visible && !state.isInvisibleToPlayer;
        // A body that is neither visible nor a ghost is drawn only when it glows, and then as an
        // outline only.
        if (state.frame != null && (visible || ghost || state.appearsGlowing())) {
            var texture = state.texture;
            // A per-entity texture replaces only slot 0. Other slots get null, which leaves them
            // at the armature's own textures.
            var style = ArmatureDraw.Style.lit(state.lightCoords)
                    .overlay(getOverlayCoords(state, getWhiteOverlayProgress(state))).outline(state.outlineColor)
                    .color(state.tint == -1 ? getModelTint(state) : ARGB.multiply(getModelTint(state), state.tint))
                    .glow(state.glow).texture(texture == null ? null : slot -> slot == 0 ? texture : null);
            if (state.translucent) style = style.translucent();
            if (ghost) style = style.ghost().color(0x26FF_FFFF);
            else if (!visible) style = style.outlineOnly();
            ArmatureDraw.submit(state.frame, poseStack, collector, style);
            // Attachments and held items are skipped for the outline-only case.
            if (visible || ghost) {
                settings.submitAttachments(state.frame, poseStack, collector, state.lightCoords);
                // Both bounds are checked because a socket added after the last extraction has no
                // item entry yet.
                for (int i = 0; i < sockets.size() && i < state.items.size(); i++) {
                    var rendered = state.items.get(i);
                    if (rendered.isEmpty()) continue;
                    poseStack.pushPose();
                    // When the point is missing from the frame, the item is skipped, and the
                    // push/pop pair keeps the stack balanced either way.
                    if (ArmaturePoints.moveTo(state.frame, sockets.get(i).point(), poseStack)) {
                        sockets.get(i).transform(poseStack);
                        rendered.submit(poseStack, collector, state.lightCoords,
                                OverlayTexture.NO_OVERLAY, state.outlineColor);
                    }
                    poseStack.popPose();
                }
            }
        }
        // Layers get the vanilla model space, flipped on X and Y and shifted by -1.501, which
        // vanilla layers expect.
        if (!this.layers.isEmpty()) {
            poseStack.pushPose();
            poseStack.scale(-1.0F, -1.0F, 1.0F);
            poseStack.translate(0.0F, -1.501F, 0.0F);
            for (var layer : this.layers) {
                layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
            }
            poseStack.popPose();
        }
        // Popped before the leash and the name tag, so neither inherits the body scale or
        // rotations.
        poseStack.popPose();
        if (state.leashStates != null) for (var leash : state.leashStates) collector.submitLeash(poseStack, leash);
        submitNameDisplay(state, poseStack, collector, camera);
    }

    /** An empty model for the render layers; the armature itself draws through the frame. */
    public static final class LayerModel extends EntityModel<State> {
        /**
         * The model has no parts, so it only satisfies the layer API and draws nothing.
         */
        public LayerModel() {
            super(new ModelPart(List.of(), Map.of()));
        }
    }

    /**
     * Per-frame data filled by extractRenderState and read by submit and getTextureLocation.
     */
    public static class State extends LivingEntityRenderState {
        public @Nullable ArmatureFrame frame;
        public @Nullable ResourceLocation texture;
        public float modelScale = 1.0F;
        public float glow = 1.0F;
        public int tint = -1;
        public boolean translucent;
        /**
         * Reused between frames, with entries resolved in place by itemModelResolver.
         */
        public final List<net.minecraft.client.renderer.item.ItemStackRenderState> items = new ArrayList<>();
    }

    /** Turns a point's frame into the orientation of a held item. */
    static void handTransform(PoseStack poseStack) {
        // Flips X and Y, tilts -90° about X, then turns 180° about Y, so a point's axes line up
        // with the held-item display.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.rotate(Axis.XP.rotationDegrees(-90.0F));
        poseStack.rotate(Axis.YP.rotationDegrees(180.0F));
    }
}
