/*
 * Draws a block entity as an animated armature in two phases. extract runs the block's Animator
 * and stores the frame, texture and scale in a State. render then draws that State inside a pose
 * centred on the block. Configuration lives in one ArmatureRenderSettings, filled by the fluent
 * setters or by the configure step in of. The detail level on the state sets how often a block's
 * animation is recomputed and whether attachments are drawn, and the bounds are sized from the
 * baked armature's box and the scale.
 */
package net.lannetra.coolcatcanvas.api.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;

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
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Renders a block entity as an animated armature.
 *
 * <p>Extends {@link BlockRenderer}, so it uses the same state-based contract:
 * data is captured in {@link #extract} and drawn in {@link #render}. At lower
 * detail levels the animation is only updated every few frames and attachments
 * are skipped.
 */
public class ArmatureBlockRenderer<T extends BlockEntity> extends BlockRenderer<T, ArmatureBlockRenderer.State> {
    private final ArmatureRenderSettings<T> settings;
    /**
     * Scratch matrix reused by every extract call on this renderer. translation overwrites it
     * fully each time, so nothing carries over from one block to the next.
     */
    private final Matrix4f modelToWorld = new Matrix4f();

    public ArmatureBlockRenderer(BlockEntityRendererProvider.Context context, Armature armature) {
        super(context);
        this.settings = new ArmatureRenderSettings<>(armature);
        super.facing(Facing.ALL);
    }

    /** Provider that builds the renderer and runs a per-instance configure step. */
    public static <T extends BlockEntity> BlockEntityRendererProvider<T> of(
            Armature armature, Consumer<ArmatureBlockRenderer<T>> configure) {
        return context -> {
            // Each time the provider is invoked, it builds a new renderer and runs configure on it
            // again.
            ArmatureBlockRenderer<T> renderer = new ArmatureBlockRenderer<>(context, armature);
            configure.accept(renderer);
            return renderer;
        };
    }

    /** Provider with no extra configuration. */
    public static <T extends BlockEntity> BlockEntityRendererProvider<T> of(Armature armature) {
        return of(armature, renderer -> {});
    }

    public Armature armature() {
        return this.settings.armature;
    }

    /** Adds a setup step that declares how the block entity animates. */
    public ArmatureBlockRenderer<T> animate(Consumer<Animator> setup) {
        this.settings.setups.add(setup);
        return this;
    }

    /** Resolves the texture per block entity; {@code null} uses the default. */
    public ArmatureBlockRenderer<T> texture(Function<T, @Nullable ResourceLocation> texture) {
        this.settings.texture = texture;
        return this;
    }

    /**
     * There is no range check here. reachesOut guards its division with a floor of 0.01.
     */
    public ArmatureBlockRenderer<T> scale(float scale) {
        this.settings.scale = scale;
        return this;
    }

    /** Attaches a model to a named attachment point. */
    public ArmatureBlockRenderer<T> attach(String point, ArmatureAttachment attachment) {
        this.settings.attachments.add(new ArmatureRenderSettings.Attached(point, attachment));
        return this;
    }

    // -- Configuration forwards (return the renderer, not the superclass) -----

    @Override
    public ArmatureBlockRenderer<T> viewDistance(int blocks) {
        // Each forward calls the base setter and returns this, so a chain of calls keeps the
        // subclass type.
        super.viewDistance(blocks);
        return this;
    }

    @Override
    public ArmatureBlockRenderer<T> detail(int levels, double distance) {
        super.detail(levels, distance);
        return this;
    }

    @Override
    public ArmatureBlockRenderer<T> bounds(BoundsFunction<? super T> function) {
        super.bounds(function);
        return this;
    }

    @Override
    public ArmatureBlockRenderer<T> reach(ToDoubleFunction<? super T> function) {
        super.reach(function);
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
    public ArmatureBlockRenderer<T> offScreen(boolean off) {
        super.offScreen(off);
        return this;
    }

    @Override
    public ArmatureBlockRenderer<T> layer(BlockRenderLayer<? super T, ? super State, ?> layer) {
        super.layer(layer);
        return this;
    }

    /** Hook for configuring the animator of a block entity during extraction. */
    protected void setupAnimator(Animator animator, T blockEntity) {}

    // -- Pipeline ---------------------------------------------------------

    @Override
    protected State newState() {
        return new State();
    }

    @Override
    protected void extract(T blockEntity, State state, BlockRenderContext context) {
        // Set first because stand and render both read modelScale from the state.
        state.modelScale = this.settings.scale;
        Animator animator = this.settings.animator(blockEntity, a -> setupAnimator(a, blockEntity));

        // Lower detail levels reuse the previous frame, staggered by block position
        ArmatureFrame previous = animator.frame();
        // Detail 0 or below recomputes every frame, detail 1 every 2nd frame, and detail 2 or more
        // every 4th.
        int stride = state.detail <= 0 ? 1 : state.detail == 1 ? 2 : 4;
        // A skip needs a previous frame, so the first update always runs. The frame counter plus
        // the block's packed x/z key goes through floorMod, which stays non-negative for negative
        // keys. With stride 4, a sum of 9 skips and a sum of 12 recomputes, so neighbouring blocks
        // spread their updates across frames. The texture is still resolved on skipped frames.
        if (previous != null && stride > 1 && Math.floorMod(
                BlockRenderFrames.current() + (int) BlockPos.asLong(
                        state.blockPos.getX(), 0, state.blockPos.getZ()),
                stride) != 0) {
            state.frame = previous;
            state.texture = this.settings.texture != null ? this.settings.texture.apply(blockEntity) : null;
            return;
        }

        BakedArmature baked = this.settings.armature.get();
        var pos = blockEntity.getBlockPos();
        // The transform is built from the block translation, then turn for this state, then stand,
        // then the baked model transform. translate, scale and mul post-multiply, so the baked
        // transform is the first one applied to a model point.
        Matrix4f transform = turn(state,
                this.modelToWorld.translation(pos.getX(), pos.getY(), pos.getZ()));
        stand(transform, state);

        transform.mul(ArmatureDraw.modelTransform(baked));
        // The frame is stored for render, and a later reduced-detail extract can reuse it through
        // animator.frame().
        state.frame = animator.update(GameClock.seconds(), context.partialTicks(), transform);
        state.texture = this.settings.texture != null ? this.settings.texture.apply(blockEntity) : null;
    }

    /**
     * Uses the same offset and scale that render applies to the pose, so the transform given to
     * the animator matches where the model is drawn.
     */
    private static void stand(Matrix4f matrix, State state) {
        // Stand on the block and honour the configured scale
        matrix.translate(0.5f, 0.0f, 0.5f).scale(state.modelScale);
    }

    @Override
    protected void render(State state, PoseStack pose, MultiBufferSource buffers, Camera camera) {
        // Nothing is drawn until extract has stored a frame.
        if (state.frame == null) return;
        pose.pushPose();
        pose.translate(0.5f, 0.0f, 0.5f);
        pose.scale(state.modelScale, state.modelScale, state.modelScale);

        ResourceLocation texture = state.texture;
        // A resolved texture replaces only slot 0 and gives null for every other slot. With no
        // resolved texture, no override function is passed at all.
        ArmatureDraw.submit(state.frame, pose, buffers, ArmatureDraw.Style.lit(state.lightCoords)
                .overlay(state.overlayCoords)
                .texture(texture == null ? null : slot -> slot == 0 ? texture : null));
        // Attachments are drawn only at detail 0 and 1.
        if (state.detail < 2) {
            this.settings.submitAttachments(state.frame, pose, buffers, state.lightCoords);
        }
        pose.popPose();
    }

    @Override
    protected void growBounds(T blockEntity, RenderBounds bounds) {
        // Tile model space: the armature stands on the block origin
        float reach = modelReach();
        // Builds a cube centred on the block's middle from the largest extent on any axis. Model
        // units are divided by 16, multiplied by the scale and given a 1-block margin. A box
        // reaching 24 units at scale 1 gives 1.5 + 1 = 2.5, so the bounds run from -2 to 3.
        bounds.set(0.5f - reach, 0.5f - reach, 0.5f - reach, 0.5f + reach, 0.5f + reach, 0.5f + reach);
        super.growBounds(blockEntity, bounds);
    }

    private float modelReach() {
        AABB box = this.settings.armature.get().bounds();
        double extent = Math.max(Math.max(Math.max(-box.minX, box.maxX),
                Math.max(-box.minY, box.maxY)), Math.max(-box.minZ, box.maxZ));
        return (float) (extent / 16.0 * this.settings.scale) + 1.0f;
    }

    @Override
    protected boolean reachesOut() {
        AABB box = this.settings.armature.get().bounds();
        // The limit shrinks as the scale grows. At scale 2 it is 12 units, so x or z beyond ±12,
        // or a top above 18, counts as reaching out. The 0.01 floor keeps a zero or negative scale
        // from dividing by zero. Vertically, only the top is tested.
        float threshold = 24.0f / Math.max(0.01f, this.settings.scale);
        return box.minX < -threshold || box.maxX > threshold
                || box.minZ < -threshold || box.maxZ > threshold
                || box.maxY > threshold * 1.5f || super.reachesOut();
    }

    /** Per-block snapshot captured during extraction and read while rendering. */
    public static class State extends BlockRenderState {
        /**
         * May hold the frame from an earlier extract when reduced detail skipped the update.
         */
        public @Nullable ArmatureFrame frame;
        public @Nullable ResourceLocation texture;
        /**
         * Copied from the settings during extract, so render draws at the same scale the animator
         * used.
         */
        public float modelScale = 1.0f;
    }
}
