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
 * Renders one {@link Armature} for an entity type — the bind pose when nothing
 * is set up, an animation when the entity sets one up.
 *
 * <pre>{@code
 * EntityRenderers.register(ModEntities.WISP.get(),
 *         ArmatureEntityRenderer.of(WISP, r -> r.texture(WispEntity::wispTexture)));
 * }</pre>
 */
public class ArmatureEntityRenderer<T extends Entity> extends EntityRenderer<T> {

    private final ArmatureRenderSettings<T> settings;
    /**
     * One State is reused for every entity this renderer draws, so its fields hold only the entity
     * most recently extracted.
     */
    private final State state = new State();
    private boolean pitch;

    /** Binds the armature; configure the renderer through its builder methods. */
    public ArmatureEntityRenderer(EntityRendererProvider.Context context, Armature armature) {
        super(context);
        this.settings = new ArmatureRenderSettings<>(armature);
    }

    /** The provider form of the above. */
    public static <T extends Entity> EntityRendererProvider<T> of(Armature armature, Consumer<ArmatureEntityRenderer<T>> configure) {
        return context -> {
            ArmatureEntityRenderer<T> renderer = new ArmatureEntityRenderer<>(context, armature);
            configure.accept(renderer);
            return renderer;
        };
    }

    /** The bound armature. */
    public Armature armature() {
        return this.settings.armature;
    }

    /** Adds an animation setup run for each entity. */
    public ArmatureEntityRenderer<T> animate(Consumer<Animator> setup) {
        this.settings.setups.add(setup);
        return this;
    }

    /** Entity-specific texture: slot 0 draws this. */
    public ArmatureEntityRenderer<T> texture(Function<T, @Nullable ResourceLocation> texture) {
        this.settings.texture = texture;
        return this;
    }

    /** Scale applied to the armature. */
    public ArmatureEntityRenderer<T> scale(float scale) {
        this.settings.scale = scale;
        return this;
    }

    /** Follows the entity's pitch — for armatures that lean with the look direction. */
    public ArmatureEntityRenderer<T> pitch(boolean pitch) {
        this.pitch = pitch;
        return this;
    }

    /** Shadow radius under the entity. */
    public ArmatureEntityRenderer<T> shadow(float radius) {
        this.shadowRadius = radius;
        return this;
    }

    /** Draws something strapped to the named point — a wing, a lantern. */
    public ArmatureEntityRenderer<T> attach(String point, ArmatureAttachment attachment) {
        this.settings.attachments.add(new ArmatureRenderSettings.Attached(point, attachment));
        return this;
    }

    /** Drives the animator before each frame draws. Empty by default. */
    protected void setupAnimator(Animator animator, T entity) {

    }

    /**
     * Always returns the same shared instance. Each extract overwrites the previous entity's
     * values, so submit must run before the next entity is extracted.
     */
    public State createRenderState() {
        return this.state;
    }

    public void extractRenderState(T entity, State state, float partialTicks) {
        state.x = Mth.lerp(partialTicks, entity.xo, entity.getX());
        state.y = Mth.lerp(partialTicks, entity.yo, entity.getY());
        state.z = Mth.lerp(partialTicks, entity.zo, entity.getZ());
        state.isInvisible = entity.isInvisible();
        state.yaw = entity.getViewYRot(partialTicks);
        // Stays 0 when pitch following is off; place and submit skip the X rotation when pitch is
        // 0.
        state.pitch = this.pitch ? entity.getViewXRot(partialTicks) : 0;
        state.modelScale = this.settings.scale;

        // Animates from the game clock; the resulting frame is detached from the entity.
        Animator animator = this.settings.animator(entity, created -> setupAnimator(created, entity));
        BakedArmature armature = this.settings.armature.get();
        // Built in the same order submit applies to the pose stack: translation, yaw, optional
        // pitch, model scale, then the armature's own model transform. Keep the two in step, or
        // the frame's matrices and the drawn pose diverge.
        Matrix4f modelToWorld = new Matrix4f().translation((float) state.x, (float) state.y, (float) state.z);
        this.place(modelToWorld, state);
        modelToWorld.mul(ArmatureDraw.modelTransform(armature));
        // Time comes from the game clock rather than the entity's tick count; partialTicks is
        // passed alongside it.
        state.frame = animator.update(GameClock.seconds(), partialTicks, modelToWorld);
        state.texture = this.settings.texture != null ? this.settings.texture.apply(entity) : null;
    }

    /** Yaw flipped to model space, optional pitch, then the model scale. */
    private void place(Matrix4f matrix, State state) {
        // Yaw 0 gives a 180 degree turn and yaw 90 gives 90 degrees, matching the
        // rotationDegrees(180 - yaw) in submit.
        matrix.rotateY((180 - state.yaw) * Mth.DEG_TO_RAD);
        if (state.pitch != 0) {
            matrix.rotateX(-state.pitch * Mth.DEG_TO_RAD);
        }
        matrix.scale(state.modelScale);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        // A null from the texture function falls back to the armature's slot 0 texture.
        ResourceLocation texture = this.settings.texture != null ? this.settings.texture.apply(entity) : null;
        return texture != null ? texture : this.settings.armature.get().texture(0);
    }

    @Override
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // The vanilla check runs first; the model-bounds box below only widens culling, so it can
        // never hide an entity the default box would show.
        if (super.shouldRender(entity, frustum, camX, camY, camZ)) {
            return true;
        }
        return entity.shouldRender(camX, camY, camZ) && frustum.isVisible(this.getBoundingBoxForCulling(entity));
    }

    protected AABB getBoundingBoxForCulling(T entity) {
        AABB box = entity.getBoundingBoxForCulling();
        BakedArmature armature = this.settings.armature.get();
        if (armature.isEmpty()) {
            return box;
        }
        // The model can reach beyond the collision box, so the cull box also
        // covers the model's furthest extent around the entity origin.
        AABB bounds = armature.bounds();
        // Takes the largest absolute coordinate on any axis, so the cube covers the model at any
        // yaw or pitch. Bounds x -4..6, y 0..20, z -3..3 give reach 20.
        double reach = Math.max(Math.max(Math.abs(bounds.minX), Math.abs(bounds.maxX)),
                Math.max(Math.max(Math.abs(bounds.minZ), Math.abs(bounds.maxZ)),
                        Math.max(Math.abs(bounds.minY), Math.abs(bounds.maxY))));
        // With armature scale 1 and renderer scale 1, reach 20 becomes 20 / 16 = 1.25 blocks.
        reach *= armature.scale() / 16f * this.settings.scale;
        // minmax takes the union, so the result is never smaller than the entity's own cull box.
        return box.minmax(new AABB(entity.getX() - reach, entity.getY() - reach, entity.getZ() - reach,
                entity.getX() + reach, entity.getY() + reach, entity.getZ() + reach));
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int light) {
        State state = this.createRenderState();
        this.extractRenderState(entity, state, partialTicks);
        // Light is set after extraction because extractRenderState doesn't receive it.
        state.lightCoords = light;
        this.submit(state, poseStack, buffers, this.entityRenderDispatcher.camera);
        // Runs after submit has popped its pose, so super.render sees the stack unchanged.
        super.render(entity, entityYaw, partialTicks, poseStack, buffers, light);
    }

    /**
     * Draws the extracted state, oriented by its yaw and pitch, at the pose
     * stack's current origin.
     */
    public void submit(State state, PoseStack poseStack, MultiBufferSource buffers, Camera camera) {
        // Invisible entities and missing frames skip attachments too.
        if (state.frame == null || state.isInvisible) {
            return;
        }

        poseStack.pushPose();
        // Same yaw, pitch and scale as place(), so the drawn pose matches the matrix the frame was
        // animated with.
        poseStack.mulPose(Axis.YP.rotationDegrees(180 - state.yaw));
        if (state.pitch != 0) {
            poseStack.mulPose(Axis.XP.rotationDegrees(-state.pitch));
        }
        poseStack.scale(state.modelScale, state.modelScale, state.modelScale);
        ResourceLocation texture = state.texture;
        ArmatureDraw.submit(state.frame, poseStack, buffers, ArmatureDraw.Style.lit(state.lightCoords)
                .texture(texture == null ? null : slot -> slot == 0 ? texture : null));
        this.settings.submitAttachments(state.frame, poseStack, buffers, state.lightCoords);
        poseStack.popPose();
    }

    /** Everything {@link #submit(State, PoseStack, MultiBufferSource, Camera)} needs, detached from live entity objects. */
    public static class State {

        /** The drawable result: the flat transform and matched slots. */
        public @Nullable ArmatureFrame frame;
        /** The texture to draw, when entity-specific; {@code null} for the armature's own. */
        public @Nullable ResourceLocation texture;
        public double x;
        public double y;
        public double z;
        /** Degrees. */
        public float yaw;
        public float pitch;
        /** The renderer's model scale. */
        public float modelScale = 1f;
        public int lightCoords;
        public boolean isInvisible;
    }
}
