package net.lannetra.coolcatcanvas.api.client.armature.render;

import java.util.function.Consumer;
import java.util.function.Function;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureDraw;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.armature.BakedArmature;
import net.lannetra.coolcatcanvas.internal.client.GameClock;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5617;
import net.minecraft.class_7833;
import net.minecraft.class_897;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** Renders an entity from a shared {@link Armature}. */
public class ArmatureEntityRenderer<T extends class_1297> extends class_897<T> {

    /** Mutable per-frame state, owned by this renderer and consumed within the same frame. */
    public static class State {
        /** The animated pose; {@code null} until the first extract. */
        public @Nullable ArmatureFrame frame;

        /** The texture override result, or {@code null} to keep the model's own. */
        public @Nullable class_2960 texture;

        /**
         * Entity position, yaw and pitch as sampled at the partial tick passed to extract.
         */
        public double x, y, z;
        public float yaw, pitch;
        public float modelScale = 1.0F;
        public int lightCoords;
        public boolean isInvisible;
    }

    private final ArmatureRenderSettings<T> settings;

    /** Kept on the renderer: the render path extracts and submits in the same frame. */
    private final State state = new State();
    /**
     * Off by default, which keeps state.pitch at 0 and skips the X rotation.
     */
    private boolean pitch;

    public ArmatureEntityRenderer(class_5617.class_5618 context, Armature armature) {
        super(context);
        this.settings = new ArmatureRenderSettings<>(armature);
    }

    /** The renderer provider for an armature; {@code configure} registers the settings. */
    public static <T extends class_1297> class_5617<T> of(Armature armature,
            Consumer<ArmatureEntityRenderer<T>> configure) {
        return context -> {
            ArmatureEntityRenderer<T> renderer = new ArmatureEntityRenderer<>(context, armature);
            configure.accept(renderer);
            return renderer;
        };
    }

    public Armature armature() {
        return settings.armature;
    }

    /** Configures the animator once it exists — bind slots and player channels here. */
    public ArmatureEntityRenderer<T> animate(Consumer<Animator> setup) {
        settings.setups.add(setup);
        return this;
    }

    /** The texture override; {@code null} results keep the model's own. */
    public ArmatureEntityRenderer<T> texture(Function<T, @Nullable class_2960> texture) {
        settings.texture = texture;
        return this;
    }

    /** Additional uniform scale on top of the armature's own. */
    public ArmatureEntityRenderer<T> scale(float scale) {
        settings.scale = scale;
        return this;
    }

    /** Whether the model tilts with the entity's pitch — on for flyers and swimmers. */
    public ArmatureEntityRenderer<T> pitch(boolean enabled) {
        this.pitch = enabled;
        return this;
    }

    /** The shadow radius, or {@code 0} for none. */
    public ArmatureEntityRenderer<T> shadow(float radius) {
        this.field_4673 = radius;
        return this;
    }

    /** Renders {@code attachment} at {@code bone}. */
    public ArmatureEntityRenderer<T> attach(String bone, ArmatureAttachment attachment) {
        settings.attachments.add(new ArmatureRenderSettings.Attached(bone, attachment));
        return this;
    }

    /** Overridable per-entity animator setup; {@code setup} hooks are invoked separately. */
    protected void setupAnimator(Animator animator, T entity) { }

    public State createRenderState() {
        // Always the same instance, not a new one per entity.
        return state;
    }

    public void extractRenderState(T entity, State state, float partialTick) {
        state.x = class_3532.method_16436(partialTick, entity.field_6014, entity.method_23317());
        state.y = class_3532.method_16436(partialTick, entity.field_6036, entity.method_23318());
        state.z = class_3532.method_16436(partialTick, entity.field_5969, entity.method_23321());
        state.isInvisible = entity.method_5767();
        state.yaw = entity.method_5705(partialTick);
        // Exactly 0 when disabled; place and submit both test for 0.0F to skip the X rotation.
        state.pitch = pitch ? entity.method_5695(partialTick) : 0.0F;
        state.modelScale = settings.scale;

        Animator animator = settings.animator(entity, anim -> setupAnimator(anim, entity));
        BakedArmature armature = settings.armature.get();
        // Rotation about the model's origin — the ground-contact point — scaling included, then the
        // model's own transform: the contact point lands exactly where the entity's feet are.
        Matrix4f modelToWorld = new Matrix4f().translation((float) state.x, (float) state.y, (float) state.z);
        place(modelToWorld, state);
        modelToWorld.mul(ArmatureDraw.modelTransform(armature));
        state.frame = animator.update(GameClock.seconds(), partialTick, modelToWorld);
        state.texture = settings.texture != null ? settings.texture.apply(entity) : null;
    }

    /** Positions the model at the entity: the yaw turn, a pitch, then scale. */
    private void place(Matrix4f matrix, State state) {
        // Must match the turn in submit: here 180 - yaw in radians, there in degrees, so yaw 90
        // turns 90 degrees about Y. Both apply yaw, then pitch, then scale.
        matrix.rotateY((180.0F - state.yaw) * (float) (Math.PI / 180.0));
        if (state.pitch != 0.0F) matrix.rotateX(-state.pitch * (float) (Math.PI / 180.0));
        matrix.scale(state.modelScale);
    }

    public class_2960 method_3931(T entity) {
        class_2960 texture = settings.texture != null ? settings.texture.apply(entity) : null;
        // Falls back to the baked armature's slot 0 texture when there is no override or it
        // returns null.
        return texture != null ? texture : settings.armature.get().texture(0);
    }

    @Override
    public boolean method_3933(T entity, class_4604 frustum, double camX, double camY, double camZ) {
        // The wider model box is only tested when the superclass rejects the entity.
        if (super.method_3933(entity, frustum, camX, camY, camZ)) return true;
        // When method_5727 rejects the camera position, the model box is never consulted.
        if (!entity.method_5727(camX, camY, camZ)) return false;
        // Culling by the entity's normal box clips animations that reach further. Cull by the
        // model's bounds instead — conservative, but still culls off-screen crowds.
        return frustum.method_23093(getBoundingBoxForCulling(entity));
    }

    protected class_238 getBoundingBoxForCulling(T entity) {
        class_238 vanilla = entity.method_5830();
        BakedArmature armature = settings.armature.get();
        // An empty armature keeps the entity's own box.
        if (armature.isEmpty()) return vanilla;
        // Conservative: the model's largest extent reaches that far in every direction.
        class_238 bounds = armature.bounds();
        double reach = Math.max(Math.max(
                Math.abs(bounds.field_1323), Math.abs(bounds.field_1320)),
                Math.max(Math.max(Math.abs(bounds.field_1322), Math.abs(bounds.field_1325)),
                Math.max(Math.abs(bounds.field_1321), Math.abs(bounds.field_1324))));
        // Model units times the armature scale over 16, times this renderer's scale. An extent of
        // 32 with armature scale 1 and renderer scale 1.5 gives 3 blocks.
        reach *= (double) (armature.scale() / 16.0F * settings.scale);
        return vanilla.method_991(new class_238(
                entity.method_23317() - reach, entity.method_23318() - reach, entity.method_23321() - reach,
                entity.method_23317() + reach, entity.method_23318() + reach, entity.method_23321() + reach));
    }

    /** The full render entry point. */
    @Override
    public void method_3936(T entity, float entityYaw, float partialTick, class_4587 poseStack, class_4597 buffers, int packedLight) {
        // Extract eagerly, then submit in the same call.
        State state = createRenderState();
        // Extract does not set the light, so it is filled in afterwards and before submit.
        extractRenderState(entity, state, partialTick);
        state.lightCoords = packedLight;
        // The model is submitted before the superclass render runs.
        submit(state, poseStack, buffers, this.field_4676.field_4686);
        super.method_3936(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    public void submit(State state, class_4587 poseStack, class_4597 buffers, class_4184 camera) {
        // Invisible entities draw nothing, attachments included.
        if (state.frame == null || state.isInvisible) return;
        poseStack.method_22903();
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F - state.yaw));
        if (state.pitch != 0.0F) poseStack.method_22907(class_7833.field_40714.rotationDegrees(-state.pitch));
        poseStack.method_22905(state.modelScale, state.modelScale, state.modelScale);
        var texture = state.texture;
        ArmatureDraw.submit(state.frame, poseStack, buffers, ArmatureDraw.Style.lit(state.lightCoords)
                .texture(texture == null ? null : slot -> slot == 0 ? texture : null));
        // Attachments are always drawn here; there is no detail cut-off as in the block renderer.
        settings.submitAttachments(state.frame, poseStack, buffers, state.lightCoords);
        poseStack.method_22909();
    }
}
