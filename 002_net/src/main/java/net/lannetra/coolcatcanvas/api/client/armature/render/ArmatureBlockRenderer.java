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
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * A ready-made block-entity renderer that poses an {@link Armature} the way
 * {@link ArmatureEntityRenderer} poses one on an entity. The model stands on the block's bottom
 * centre, scaled by {@link #scale}, and is re-posed less often at lower detail tiers.
 */
public class ArmatureBlockRenderer<T extends BlockEntity>
        extends BlockRenderer<T, ArmatureBlockRenderer.State> {
    private final ArmatureRenderSettings<T> settings;
    // Reused as the model-to-world matrix while extracting.
    private final Matrix4f modelToWorld = new Matrix4f();

    public ArmatureBlockRenderer(BlockEntityRendererProvider.Context context, Armature armature) {
        super(context);
        this.settings = new ArmatureRenderSettings<>(armature);
        super.facing(Facing.ALL);
    }

    /** A provider that builds the renderer and hands it to {@code configure}. */
    public static <T extends BlockEntity> BlockEntityRendererProvider<T, State> of(
            Armature armature, Consumer<ArmatureBlockRenderer<T>> configure) {
        return context -> {
            ArmatureBlockRenderer<T> renderer = new ArmatureBlockRenderer<>(context, armature);
            configure.accept(renderer);
            return renderer;
        };
    }

    public static <T extends BlockEntity> BlockEntityRendererProvider<T, State> of(Armature armature) {
        return of(armature, renderer -> {});
    }

    public Armature armature() {
        return settings.armature;
    }

    /** Add an animator setup for this armature (see {@link Animator}). */
    public ArmatureBlockRenderer<T> animate(Consumer<Animator> setup) {
        settings.setups.add(setup);
        return this;
    }

    /** Paint texture slot 0 with this texture. */
    public ArmatureBlockRenderer<T> texture(Function<T, @Nullable ResourceLocation> texture) {
        settings.texture = texture;
        return this;
    }

    /** A uniform scale applied to the whole model. */
    public ArmatureBlockRenderer<T> scale(float scale) {
        settings.scale = scale;
        return this;
    }

    /** Attach a prop at an armature point. */
    public ArmatureBlockRenderer<T> attach(String point, ArmatureAttachment attachment) {
        settings.attachments.add(new ArmatureRenderSettings.Attached(point, attachment));
        return this;
    }

    @Override
    public ArmatureBlockRenderer<T> viewDistance(int blocks) {
        super.viewDistance(blocks);
        return this;
    }

    @Override
    public ArmatureBlockRenderer<T> detail(int detail, double faceReach) {
        super.detail(detail, faceReach);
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

    @Deprecated
    public ArmatureBlockRenderer<T> facing(boolean facing) {
        return facing(facing ? Facing.ALL : Facing.NONE);
    }

    /** Hook to configure the animator for a block entity. */
    protected void setupAnimator(Animator animator, T blockEntity) {}

    /**
     * The block's facing; by default the base renderer's direction.
     *
     * @deprecated override {@link #direction} instead.
     */
    @Deprecated
    protected Direction facing(T blockEntity, BlockState blockState) {
        return super.direction(blockEntity);
    }

    @Override
    protected Direction direction(T blockEntity) {
        return facing(blockEntity, blockEntity.getBlockState());
    }

    @Override
    protected State newState() {
        return new State();
    }

    @Override
    protected void extract(T blockEntity, State state, BlockRenderContext context) {
        state.modelScale = settings.scale;
        Animator animator = settings.animator(blockEntity, a -> setupAnimator(a, blockEntity));
        ArmatureFrame last = animator.frame();
        // Detail sets the re-pose cadence: every frame up close, every other frame at detail 1,
        // every fourth beyond; positions stagger which frame a block re-poses on.
        int every = state.detail <= 0 ? 1 : state.detail == 1 ? 2 : 4;
        if (last == null || every <= 1
                || Math.floorMod(BlockRenderFrames.current() + (int) BlockPos.asLong(
                        state.blockPos.getX(), 0, state.blockPos.getZ()), every) == 0) {
            BakedArmature armature = settings.armature.get();
            BlockPos pos = blockEntity.getBlockPos();
            Matrix4f modelToWorld = turn(state, this.modelToWorld.translation(pos.getX(), pos.getY(), pos.getZ()));
            stand(modelToWorld, state);
            modelToWorld.mul(ArmatureDraw.modelTransform(armature));
            state.frame = animator.update(GameClock.seconds(), context.partialTicks(), modelToWorld);
        } else {
            state.frame = last;
        }
        state.texture = settings.texture != null ? settings.texture.apply(blockEntity) : null;
    }

    /** Place and scale the model, matching the transform used when drawing. */
    private static void stand(Matrix4f matrix, State state) {
        matrix.translate(0.5F, 0, 0.5F).scale(state.modelScale);
    }

    @Override
    protected void render(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.frame == null) return;
        poseStack.pushPose();
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.scale(state.modelScale, state.modelScale, state.modelScale);
        ResourceLocation texture = state.texture;
        ArmatureDraw.submit(state.frame, poseStack, collector, ArmatureDraw.Style
                .lit(state.lightCoords)
                .crumbling(state.breakProgress)
                .texture(texture == null ? null : slot -> slot == 0 ? texture : null));
        // Attachments are only drawn at the two closest detail tiers.
        if (state.detail < 2) settings.submitAttachments(state.frame, poseStack, collector, state.lightCoords);
        poseStack.popPose();
    }

    /** A cube about the block centre that covers the model's reach, then the base renderer's growth. */
    @Override
    protected void growBounds(T blockEntity, RenderBounds box) {
        float reach = modelReach();
        box.set(0.5F - reach, 0.5F - reach, 0.5F - reach, 0.5F + reach, 0.5F + reach, 0.5F + reach);
        super.growBounds(blockEntity, box);
    }

    /** The largest extent of the bind box in blocks, scaled, plus a one-block margin. */
    private float modelReach() {
        AABB bind = settings.armature.get().bounds();
        double body = Math.max(-bind.minX, bind.maxX);
        body = Math.max(body, -bind.minY);
        body = Math.max(body, bind.maxY);
        body = Math.max(body, -bind.minZ);
        body = Math.max(body, bind.maxZ);
        return (float) (body / 16 * settings.scale) + 1.0F;
    }

    /** Whether the bind box extends far beyond the block (see {@link BlockRenderer#reachesOut}). */
    @Override
    protected boolean reachesOut() {
        AABB bind = settings.armature.get().bounds();
        float reach = 24F / Math.max(0.01F, settings.scale);
        return bind.minX < -reach || bind.maxX > reach
                || bind.minZ < -reach || bind.maxZ > reach
                || bind.maxY > reach * 1.5F
                || super.reachesOut();
    }

    public static class State extends BlockRenderState {
        public @Nullable ArmatureFrame frame;
        public @Nullable ResourceLocation texture;
        public float modelScale = 1.0F;
    }
}
