/*
 * Draws any entity from an armature rather than a vanilla model. Each render call extracts the
 * entity's position, yaw, optional pitch and scale into one reused State. It then advances that
 * entity's animator with a model-to-world matrix that mirrors the pose stack applied later, and
 * submits the resulting frame and its attachments in the entity's pose. Configuration lives in an
 * ArmatureRenderSettings filled through chained setters, usually inside the provider built by of.
 * Culling also accepts a cube around the entity sized from the armature's bounds.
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
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * An {@link EntityRenderer} for any {@link Entity} drawn from an {@link Armature}.
 *
 * <p>Unlike {@link ArmatureMobRenderer} this is not tied to {@code LivingEntity} and
 * not derived from a vanilla model: it only carries the armature draw path and the
 * shared hooks.</p>
 *
 * <hr><br>
 *
 * <code>ArmatureEntityRenderer&lt;T extends {@link Entity}&gt;</code>
 */
public class ArmatureEntityRenderer<T extends Entity> extends EntityRenderer<T> {

    private final ArmatureRenderSettings<T> settings;
    /**
     * One State per renderer, reused for every entity it draws, so each entity's extract and
     * submit must finish before the next extract overwrites it.
     */
    private final State state = new State();
    /**
     * Kept outside the settings; when false, extract stores a pitch of 0, and both place and
     * submit then skip the X rotation.
     */
    private boolean pitch;

    /** The per-frame state {@link #submit} draws from. */
    public static class State {
        public @Nullable ArmatureFrame frame;
        public @Nullable ResourceLocation texture;
        public double x, y, z;
        public float yaw;
        public float pitch;
        public float modelScale = 1.0F;
        public int lightCoords;
        public boolean isInvisible;
    }

    public ArmatureEntityRenderer(EntityRendererProvider.Context context, Armature armature) {
        super(context);
        this.settings = new ArmatureRenderSettings<>(armature);
    }

    /** A provider with a fixed <code>armature</code>, then <code>configure</code> applied. */
    public static <T extends Entity> EntityRendererProvider<T> of(Armature armature, Consumer<ArmatureEntityRenderer<T>> configure) {
        // Each call builds a fresh renderer and runs configure on it, so every renderer gets its
        // own settings and State.
        return context -> {
            ArmatureEntityRenderer<T> renderer = new ArmatureEntityRenderer<>(context, armature);
            configure.accept(renderer);
            return renderer;
        };
    }

    public Armature armature() { return this.settings.armature; }

    /** Add an {@link Animator} setup. */
    public ArmatureEntityRenderer<T> animate(Consumer<Animator> setup) { this.settings.setups.add(setup); return this; }
    public ArmatureEntityRenderer<T> texture(Function<T, @Nullable ResourceLocation> texture) { this.settings.texture = texture; return this; }
    /** Scale the whole model, about the entity anchor. Default <code>1</code>. */
    public ArmatureEntityRenderer<T> scale(float scale) { this.settings.scale = scale; return this; }
    /** Also rotate the model by the entity's pitch. */
    public ArmatureEntityRenderer<T> pitch(boolean pitch) { this.pitch = pitch; return this; }
    public ArmatureEntityRenderer<T> shadow(float radius) { this.f_114477_ = radius; return this; }
    public ArmatureEntityRenderer<T> attach(String point, ArmatureAttachment attachment) { this.settings.attachments.add(new ArmatureRenderSettings.Attached(point, attachment)); return this; }

    /** Per-entity animator setup, run after the shared setups. No-op by default. */
    protected void setupAnimator(Animator animator, T entity) {}

    public State createRenderState() { return this.state; }

    /** Extract the entity into <code>state</code>. */
    public void extractRenderState(T entity, State state, float partialTicks) {
        state.x = Mth.m_14139_(partialTicks, entity.f_19854_, entity.m_20185_());
        state.y = Mth.m_14139_(partialTicks, entity.f_19855_, entity.m_20186_());
        state.z = Mth.m_14139_(partialTicks, entity.f_19856_, entity.m_20189_());
        state.isInvisible = entity.m_20145_();
        state.yaw = entity.m_5675_(partialTicks);
        state.pitch = this.pitch ? entity.m_5686_(partialTicks) : 0.0F;
        state.modelScale = this.settings.scale;

        // The entity is the animator's owner, so each entity keeps its own animator; the shared
        // setups run first, then setupAnimator, always on the default armature.
        Animator animator = this.settings.animator(entity, animator0 -> setupAnimator(animator0, entity));
        BakedArmature armature = this.settings.armature.get();
        // Translate to the entity's position, then place, then the armature's model transform: the
        // same order of steps that submit applies to the pose stack, so the animator works in
        // world space.
        Matrix4f modelToWorld = new Matrix4f().translation((float) state.x, (float) state.y, (float) state.z);
        place(modelToWorld, state);
        modelToWorld.mul(ArmatureDraw.modelTransform(armature));

        // The frame is computed now and stored, so submit only draws and never advances the
        // animation.
        state.frame = animator.update(GameClock.seconds(), partialTicks, modelToWorld);
        // A null texture here makes submit pass no texture override.
        state.texture = this.settings.texture != null ? this.settings.texture.apply(entity) : null;
    }

    private void place(Matrix4f matrix, State state) {
        // Degrees to radians; a yaw of 0 turns the model 180 degrees, and a yaw of 90 turns it 90.
        matrix.rotateY((180.0F - state.yaw) * ((float) Math.PI / 180F));
        if (state.pitch != 0.0F) matrix.rotateX(-state.pitch * ((float) Math.PI / 180F));
        matrix.scale(state.modelScale);
    }

    public ResourceLocation m_5478_(T entity) {
        ResourceLocation texture = this.settings.texture != null ? this.settings.texture.apply(entity) : null;
        // Falls back to the armature's slot 0 texture when there is no texture function or it
        // returns null.
        return texture != null ? texture : this.settings.armature.get().texture(0);
    }

    @Override
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // The base check runs first; only when it rejects the entity is the model-sized box tried,
        // still gated by the entity's own check against the camera position.
        if (super.m_5523_(entity, frustum, camX, camY, camZ)) return true;
        return entity.m_6000_(camX, camY, camZ) && frustum.m_113029_(this.getBoundingBoxForCulling(entity));
    }

    /** The box used for culling, widened to the model so models larger than the hitbox are not culled early. */
    protected AABB getBoundingBoxForCulling(T entity) {
        AABB box = entity.m_6921_();
        BakedArmature armature = this.settings.armature.get();
        // An empty armature has no bounds worth adding, so the hitbox alone is used.
        if (armature.isEmpty()) return box;
        AABB bounds = armature.bounds();
        // The largest absolute bound coordinate on any axis becomes the half-size of a cube
        // centred on the entity.
        double reach = Math.max(Math.max(Math.abs(bounds.f_82288_), Math.abs(bounds.f_82291_)),
                Math.max(Math.max(Math.abs(bounds.f_82290_), Math.abs(bounds.f_82293_)),
                        Math.max(Math.abs(bounds.f_82289_), Math.abs(bounds.f_82292_))));
        // Bounds are in armature units; for example, a largest coordinate of 8 with armature scale
        // 1 and settings scale 2 gives a reach of 8 × 1/16 × 2 = 1.0.
        reach *= armature.scale() / 16.0F * this.settings.scale;
        // The cube is joined with the hitbox, so the result never excludes the hitbox.
        return box.m_82367_(new AABB(entity.m_20185_() - reach, entity.m_20186_() - reach, entity.m_20189_() - reach,
                entity.m_20185_() + reach, entity.m_20186_() + reach, entity.m_20189_() + reach));
    }

    /** Extract and submit in one call. */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int light) {
        State state = this.createRenderState();
        this.extractRenderState(entity, state, partialTicks);
        // Light comes from the render call, not from extraction, so it is set after
        // extractRenderState.
        state.lightCoords = light;
        this.submit(state, poseStack, buffers, this.f_114476_.f_114358_);
        // The base render runs after the armature's pose has been popped, so it sees the pose
        // stack unchanged.
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffers, light);
    }

    /** Draw the extracted frame. */
    public void submit(State state, PoseStack poseStack, MultiBufferSource buffers, Camera camera) {
        // An invisible entity draws nothing, its attachments included.
        if (state.frame == null || state.isInvisible) return;

        // The push and pop keep this rotation and scale from leaking into the base render that
        // follows.
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - state.yaw));
        if (state.pitch != 0.0F) poseStack.m_252781_(Axis.f_252529_.m_252977_(-state.pitch));
        poseStack.m_85841_(state.modelScale, state.modelScale, state.modelScale);
        ResourceLocation texture = state.texture;
        // Only slot 0 gets the override; other slots map to null.
        ArmatureDraw.submit(state.frame, poseStack, buffers, ArmatureDraw.Style.lit(state.lightCoords)
                .texture(texture == null ? null : slot -> slot == 0 ? texture : null));
        // Attachments are drawn inside the same rotated and scaled pose as the frame.
        this.settings.submitAttachments(state.frame, poseStack, buffers, state.lightCoords);
        poseStack.m_85849_();
    }
}
