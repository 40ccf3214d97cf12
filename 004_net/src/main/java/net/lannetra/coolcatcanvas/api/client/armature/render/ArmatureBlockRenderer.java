package net.lannetra.coolcatcanvas.api.client.armature.render;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureDraw;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.armature.BakedArmature;
import net.lannetra.coolcatcanvas.api.client.blockentity.BlockRenderContext;
import net.lannetra.coolcatcanvas.api.client.blockentity.BlockRenderLayer;
import net.lannetra.coolcatcanvas.api.client.blockentity.BlockRenderState;
import net.lannetra.coolcatcanvas.api.client.blockentity.BlockRenderer;
import net.lannetra.coolcatcanvas.api.client.blockentity.Facing;
import net.lannetra.coolcatcanvas.api.client.blockentity.RenderBounds;
import net.lannetra.coolcatcanvas.internal.client.GameClock;
import net.lannetra.coolcatcanvas.internal.client.blockentity.BlockRenderFrames;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5614;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** Renders a block entity from a shared {@link Armature}. */
public class ArmatureBlockRenderer<T extends class_2586> extends BlockRenderer<T, ArmatureBlockRenderer.State> {

    /** Mutable extract state; consumed within the same frame's submit phase. */
    public static class State extends BlockRenderState {
        /** The animated pose; {@code null} until the first extract. */
        public @Nullable ArmatureFrame frame;
        /** The resolved texture, or {@code null} to keep the model's own. */
        public @Nullable class_2960 texture;
        /** Multiplier on top of the armature's own scale. */
        public float modelScale = 1.0F;
    }

    /**
     * Shared by every block this renderer draws, including the per-block animators.
     */
    private final ArmatureRenderSettings<T> settings;
    /** Reused per renderer: the matrix is only needed while one block is being extracted. */
    private final Matrix4f modelToWorld = new Matrix4f();

    public ArmatureBlockRenderer(class_5614.class_5615 context, Armature armature) {
        super(context);
        this.settings = new ArmatureRenderSettings<>(armature);
        // A model has no canonical orientation, so it renders in every direction.
        super.facing(Facing.ALL);
    }

    /** The renderer provider for an armature; {@code configure} registers the settings. */
    public static <T extends class_2586> class_5614<T> of(Armature armature,
            Consumer<ArmatureBlockRenderer<T>> configure) {
        // Each provider call builds a fresh renderer and runs configure on it once.
        return context -> {
            ArmatureBlockRenderer<T> renderer = new ArmatureBlockRenderer<>(context, armature);
            configure.accept(renderer);
            return renderer;
        };
    }

    /** {@link #of(Armature, Consumer)} with no extra setup. */
    public static <T extends class_2586> class_5614<T> of(Armature armature) {
        return of(armature, renderer -> { });
    }

    public Armature armature() {
        return settings.armature;
    }

    /** Configures the animator once it exists — bind slots and player channels here. */
    public ArmatureBlockRenderer<T> animate(Consumer<Animator> setup) {
        // Setups accumulate; each call adds one and none are replaced.
        settings.setups.add(setup);
        return this;
    }

    /** The texture override; {@code null} results keep the model's own. */
    public ArmatureBlockRenderer<T> texture(Function<T, @Nullable class_2960> texture) {
        settings.texture = texture;
        return this;
    }

    /** Additional uniform scale on top of the armature's own. */
    public ArmatureBlockRenderer<T> scale(float scale) {
        settings.scale = scale;
        return this;
    }

    /** Renders {@code attachment} at {@code bone}. */
    public ArmatureBlockRenderer<T> attach(String bone, ArmatureAttachment attachment) {
        settings.attachments.add(new ArmatureRenderSettings.Attached(bone, attachment));
        return this;
    }

    @Override
    public ArmatureBlockRenderer<T> viewDistance(int blocks) {
        super.viewDistance(blocks);
        return this;
    }

    @Override
    public ArmatureBlockRenderer<T> detail(int detail, double fullDetailDistance) {
        super.detail(detail, fullDetailDistance);
        return this;
    }

    @Override
    public ArmatureBlockRenderer<T> bounds(BoundsFunction<? super T> bounds) {
        super.bounds(bounds);
        return this;
    }

    @Override
    public ArmatureBlockRenderer<T> reach(ToDoubleFunction<? super T> reach) {
        super.reach(reach);
        return this;
    }

    @Override
    public ArmatureBlockRenderer<T> facing(Facing facing) {
        super.facing(facing);
        return this;
    }

    @Override
    public ArmatureBlockRenderer<T> pooled(boolean pooled) {
        super.pooled(pooled);
        return this;
    }

    @Override
    public ArmatureBlockRenderer<T> trackLookedAt() {
        super.trackLookedAt();
        return this;
    }

    @Override
    public ArmatureBlockRenderer<T> offScreen(boolean offScreen) {
        super.offScreen(offScreen);
        return this;
    }

    @Override
    public ArmatureBlockRenderer<T> layer(BlockRenderLayer<? super T, ? super State, ?> layer) {
        super.layer(layer);
        return this;
    }

    /** Overridable per-block animator setup; {@code setup} hooks are invoked separately. */
    protected void setupAnimator(Animator animator, T blockEntity) { }

    @Override
    protected State newState() {
        return new State();
    }

    @Override
    protected void extract(T blockEntity, State state, BlockRenderContext context) {
        // Copied per extract so render uses the scale that was in effect when the pose was built.
        state.modelScale = settings.scale;
        // One animator per block entity.
        Animator animator = settings.animator(blockEntity, a -> this.setupAnimator(a, blockEntity));
        ArmatureFrame last = animator.frame();
        // Outside the full-detail band a block re-poses only every second or fourth frame and
        // reuses its last pose in between.
        int every = state.detail <= 0 ? 1 : (state.detail == 1 ? 2 : 4);
        // Stagger by position so neighbouring blocks re-pose on different frames.
        long stagger = class_2338.method_10064(
                state.blockPos.method_10263(), 0, state.blockPos.method_10260());
        // A detail of 0 or less re-poses every frame, 1 every second and anything higher every
        // fourth. With every = 4, frame 10 and stagger 3, floorMod(13, 4) = 1, so the last pose is
        // reused. floorMod stays non-negative for negative sums. A null last pose always forces a
        // full update.
        if (last != null && every > 1 && Math.floorMod(BlockRenderFrames.current() + (int) stagger, every) != 0) {
            state.frame = last;
        } else {
            BakedArmature armature = settings.armature.get();
            // Start at the block's origin, apply its facing turn, then mount the model.
            class_2338 pos = blockEntity.method_11016();
            // JOML's translation() overwrites the whole matrix, so the reused field carries
            // nothing over from the previous block. The steps run in this order: translation,
            // facing turn, centring and scale, then the model's own transform. Each later step
            // acts first on model points, so reordering moves the pivot.
            Matrix4f modelToWorld = turn(state,
                    this.modelToWorld.translation(pos.method_10263(), pos.method_10264(), pos.method_10260()));
            stand(modelToWorld, state);
            modelToWorld.mul(ArmatureDraw.modelTransform(armature));
            state.frame = animator.update(GameClock.seconds(), context.partialTicks(), modelToWorld);
        }
        // Resolved on every extract; null keeps the model's own texture.
        state.texture = settings.texture != null ? settings.texture.apply(blockEntity) : null;
    }

    /**
     * Mounts the model centred on the block floor at {@code (0.5, 0, 0.5)}, then applies the model
     * scale; the model's own transform is applied separately by the caller.
     */
    private static void stand(Matrix4f matrix, State state) {
        // The offset is applied before scaling, so it stays in block units, and the model scales
        // about the centre of the block floor.
        matrix.translate(0.5F, 0.0F, 0.5F).scale(state.modelScale);
    }

    @Override
    protected void render(State state, class_4587 poseStack, class_4597 buffers, class_4184 camera) {
        // Nothing is drawn until an extract has produced a pose.
        if (state.frame == null) return;
        poseStack.method_22903();
        // Repeats stand's centring and scale on the pose stack. The push and pop keep them local
        // to this block.
        poseStack.method_46416(0.5F, 0.0F, 0.5F);
        poseStack.method_22905(state.modelScale, state.modelScale, state.modelScale);
        var texture = state.texture;
        ArmatureDraw.submit(state.frame, poseStack, buffers,
                ArmatureDraw.Style.lit(state.lightCoords)
                        .overlay(state.overlayCoords)
                        .texture(texture == null ? null : slot -> slot == 0 ? texture : null));
        // Attachments are skipped at detail 2 and above.
        if (state.detail < 2) settings.submitAttachments(state.frame, poseStack, buffers, state.lightCoords);
        poseStack.method_22909();
    }

    @Override
    protected void growBounds(T blockEntity, RenderBounds box) {
        float reach = modelReach();
        // A cube centred on the block centre: a reach of 2.5 spans -2 to 3 on each axis.
        box.set(0.5F - reach, 0.5F - reach, 0.5F - reach, 0.5F + reach, 0.5F + reach, 0.5F + reach);
        super.growBounds(blockEntity, box);
    }

    /** The widest reach of the model from its origin along any axis, in blocks, plus a margin. */
    private float modelReach() {
        class_238 bounds = settings.armature.get().bounds();
        // The largest of the six extents, with the minimums negated, so a box from -10 to 24 gives
        // 24. Dividing by 16 with scale 1 gives 1.5, plus 1, for 2.5.
        double far = Math.max(Math.max(Math.max(-bounds.field_1323, bounds.field_1320),
                Math.max(-bounds.field_1322, bounds.field_1325)), Math.max(-bounds.field_1321, bounds.field_1324));
        // Plus a block of margin: the bounds are the rest pose, and animations move the model.
        return (float) (far / 16.0 * settings.scale) + 1.0F;
    }

    @Override
    protected boolean reachesOut() {
        // A model whose rest bounds extend past 24 blocks sideways (36 upwards) reaches out.
        class_238 b = settings.armature.get().bounds();
        // The limit shrinks as the scale grows: scale 2 gives 12. Scales at or below 0.01 clamp to
        // 0.01, giving 2400, so there is no division by zero. The downward extent is not tested,
        // and the upward limit is 1.5 times the base, 36 at scale 1.
        float reach = 24.0F / Math.max(0.01F, settings.scale);
        if (b.field_1323 < -reach || b.field_1320 > reach || b.field_1321 < -reach || b.field_1324 > reach
                || b.field_1325 > reach * 1.5F) return true;
        return super.reachesOut();
    }
}
