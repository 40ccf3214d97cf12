/*
 * Renders an entity as a posed armature in two phases. During extraction it records the entity's
 * yaw, optional pitch and scale, builds a model-to-world matrix from them and asks the entity's
 * animator for a frame. During submit it replays the same turn and scale on the pose stack, then
 * draws that frame with light, outline, texture and attachments. The builder methods fill a shared
 * settings object that both phases read. The culling box is widened so that a model larger than
 * the entity's hitbox is not culled while it is still on screen.
 */
package net.lannetra.coolcatcanvas.api.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Consumer;
import java.util.function.Function;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureDraw;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.armature.BakedArmature;
import net.lannetra.coolcatcanvas.internal.client.GameClock;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * A ready-made {@link EntityRenderer} that poses an {@link Armature} every frame and draws it,
 * turned with the entity's yaw (and optionally pitch) and scaled by {@link #scale}.
 */
public class ArmatureEntityRenderer<T extends Entity> extends EntityRenderer<T, ArmatureEntityRenderer.State> {
    /**
     * Configuration filled by the builder methods; extraction and submit both read its scale,
     * texture, animator and attachments.
     */
    private final ArmatureRenderSettings<T> settings;
    /**
     * False by default, so the model stays level and state.pitch is stored as zero.
     */
    private boolean pitch;

    public ArmatureEntityRenderer(EntityRendererProvider.Context context, Armature armature) {
        super(context);
        this.settings = new ArmatureRenderSettings<>(armature);
    }

    /** A provider that builds the renderer and hands it to {@code configure}. */
    public static <T extends Entity> EntityRendererProvider<T> of(
            Armature armature, Consumer<ArmatureEntityRenderer<T>> configure) {
        // Each provider call builds a fresh renderer and runs configure on it before returning it,
        // so all settings are in place before any entity is drawn.
        return context -> {
            ArmatureEntityRenderer<T> renderer = new ArmatureEntityRenderer<>(context, armature);
            configure.accept(renderer);
            return renderer;
        };
    }

    public Armature armature() {
        return settings.armature;
    }

    /** Add an animator setup for this armature (see {@link Animator}). */
    public ArmatureEntityRenderer<T> animate(Consumer<Animator> setup) {
        settings.setups.add(setup);
        return this;
    }

    /** Paint texture slot 0 with this texture. */
    public ArmatureEntityRenderer<T> texture(Function<T, @Nullable ResourceLocation> texture) {
        settings.texture = texture;
        return this;
    }

    /** A uniform scale applied to the whole model. */
    public ArmatureEntityRenderer<T> scale(float scale) {
        settings.scale = scale;
        return this;
    }

    /** Also tilt the model with the entity's pitch. */
    public ArmatureEntityRenderer<T> pitch(boolean pitch) {
        this.pitch = pitch;
        return this;
    }

    /** Cast the standard entity shadow with this radius. */
    public ArmatureEntityRenderer<T> shadow(float radius) {
        shadowRadius = radius;
        return this;
    }

    /** Attach a prop at an armature point. */
    public ArmatureEntityRenderer<T> attach(String point, ArmatureAttachment attachment) {
        settings.attachments.add(new ArmatureRenderSettings.Attached(point, attachment));
        return this;
    }

    /** Hook to configure the animator for an entity. */
    protected void setupAnimator(Animator animator, T entity) {}

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(T entity, State state, float partialTicks) {
        // Runs first because the translation below reads the state's x, y and z, which this call
        // fills in.
        super.extractRenderState(entity, state, partialTicks);
        state.yaw = entity.getYRot(partialTicks);
        // When pitch is disabled it is stored as 0, so both place and submit skip the X rotation.
        state.pitch = this.pitch ? entity.getXRot(partialTicks) : 0.0F;
        state.modelScale = settings.scale;
        // The setupAnimator hook is handed over with the entity, so subclasses can adjust that
        // entity's animator.
        Animator animator = settings.animator(entity, a -> setupAnimator(a, entity));
        BakedArmature armature = settings.armature.get();
        // Mirrors the draw transform in world space: entity position first, then turn and scale,
        // then the armature's own model transform, so the animator learns where the model sits in
        // the world.
        Matrix4f modelToWorld = new Matrix4f().translation((float) state.x, (float) state.y, (float) state.z);
        place(modelToWorld, state);
        modelToWorld.mul(ArmatureDraw.modelTransform(armature));
        state.frame = animator.update(GameClock.seconds(), partialTicks, modelToWorld);
        state.texture = settings.texture != null ? settings.texture.apply(entity) : null;
    }

    /** The matrix's facing-and-size, matching the transform used when drawing. */
    private void place(Matrix4f matrix, State state) {
        // 0.017453292 is pi/180 and converts degrees to radians. A yaw of 90 gives a 90-degree
        // turn, matching rotationDegrees(180 - yaw) in submit.
        matrix.rotateY((180 - state.yaw) * 0.017453292F);
        if (state.pitch != 0) matrix.rotateX(-state.pitch * 0.017453292F);
        matrix.scale(state.modelScale);
    }

    @Override
    protected AABB getBoundingBoxForCulling(T entity, float partialTicks) {
        AABB box = super.getBoundingBoxForCulling(entity, partialTicks);
        BakedArmature armature = settings.armature.get();
        // An empty armature has no extent worth adding, so the vanilla box is kept.
        if (armature.isEmpty()) return box;
        AABB bounds = armature.bounds();
        // Grow the vanilla box by a cube around the entity that covers the model's largest extent.
        double reach = Math.max(Math.abs(bounds.minX), Math.abs(bounds.maxX));
        reach = Math.max(reach, Math.max(Math.abs(bounds.minZ), Math.abs(bounds.maxZ)));
        reach = Math.max(reach, Math.max(Math.abs(bounds.minY), Math.abs(bounds.maxY)));
        // Bounds are in model units, scaled by the armature's scale over 16 and by the renderer
        // scale. For example, an extent of 24 with armature scale 1 and renderer scale 2 gives 24
        // * 1/16 * 2 = 3 blocks.
        reach *= (armature.scale() / 16.0F) * settings.scale;
        // minmax unions the two boxes, so the result is never smaller than the vanilla box.
        return box.minmax(new AABB(
                entity.getX() - reach, entity.getY() - reach, entity.getZ() - reach,
                entity.getX() + reach, entity.getY() + reach, entity.getZ() + reach));
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // A missing frame or an invisible entity skips only the model; super.submit below still
        // runs.
        if (state.frame != null && !state.isInvisible) {
            poseStack.pushPose();
            poseStack.rotate(Axis.YP.rotationDegrees(180 - state.yaw));
            if (state.pitch != 0) poseStack.rotate(Axis.XP.rotationDegrees(-state.pitch));
            poseStack.scale(state.modelScale, state.modelScale, state.modelScale);
            ResourceLocation texture = state.texture;
            // The texture function overrides only slot 0. Other slots get null, and a null texture
            // passes no override at all.
            ArmatureDraw.submit(state.frame, poseStack, collector, ArmatureDraw.Style
                    .lit(state.lightCoords)
                    .outline(state.outlineColor)
                    .texture(texture == null ? null : slot -> slot == 0 ? texture : null));
            // Drawn inside the pushed pose, so attachments inherit the same turn and scale as the
            // model.
            settings.submitAttachments(state.frame, poseStack, collector, state.lightCoords);
            poseStack.popPose();
        }
        super.submit(state, poseStack, collector, camera);
    }

    public static class State extends EntityRenderState {
        public @Nullable ArmatureFrame frame;
        public @Nullable ResourceLocation texture;
        /**
         * Degrees taken at the partial tick; both the extraction matrix and submit's pose stack
         * read them, so the two transforms stay in step.
         */
        public float yaw;
        public float pitch;
        public float modelScale = 1.0F;
    }
}
