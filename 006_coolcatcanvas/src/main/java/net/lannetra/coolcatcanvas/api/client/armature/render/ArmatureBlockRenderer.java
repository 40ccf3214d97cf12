/*
 * Draws a block entity as an animated baked armature model. The chained setters store the
 * armature, animator setups, texture function, scale and attachments in one shared
 * ArmatureRenderSettings, usually through the provider built by of(). On each extraction the
 * renderer resolves facing and gets an animator from the settings. It then builds a model-to-world
 * matrix from block position, placement and the armature's model transform, and stores the
 * animated frame and texture in State. submit applies the same place() rotation and scale to the
 * pose stack and draws the frame and attachments, or draws nothing when no frame exists.
 */
package net.lannetra.coolcatcanvas.api.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;
import java.util.function.Function;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureDraw;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.armature.BakedArmature;
import net.lannetra.coolcatcanvas.internal.client.GameClock;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * A block entity renderer for an armature model, with partial-tick animation,
 * {@link ModelFeatureRenderer.CrumblingOverlay} support and off-screen rendering for
 * models that reach beyond their block.
 */
public class ArmatureBlockRenderer<T extends BlockEntity> implements BlockEntityRenderer<T, ArmatureBlockRenderer.State> {

    /**
     * The render state extracted for each frame.
     */
    public static class State extends BlockEntityRenderState {
        /**
         * When null, submit returns without drawing anything.
         */
        @Nullable public ArmatureFrame frame;
        /**
         * When null, ArmatureDraw gets no texture override at all.
         */
        @Nullable public ResourceLocation texture;
        /** Facing used for world placement. */
        public Direction facing = Direction.NORTH;
        /** Scale applied to the model after placement. */
        public float modelScale = 1f;
    }

    /**
     * Read both while extracting state and while submitting, so setter changes reach both steps.
     */
    private final ArmatureRenderSettings<T> settings;
    /**
     * When false, facing() returns NORTH for every block state.
     */
    private boolean facing = true;
    private int viewDistance = 64;

    public ArmatureBlockRenderer(BlockEntityRendererProvider.Context context, Armature armature) {
        this.settings = new ArmatureRenderSettings<>(armature);
    }

    /** Creates a provider that builds a renderer and passes it to {@code configure}. */
    public static <T extends BlockEntity> BlockEntityRendererProvider<T, State> of(Armature armature,
                                                                                  Consumer<ArmatureBlockRenderer<T>> configure) {
        // configure runs right after construction, so the setters it calls apply before this
        // renderer extracts or submits anything.
        return context -> {
            ArmatureBlockRenderer<T> renderer = new ArmatureBlockRenderer<>(context, armature);
            configure.accept(renderer);
            return renderer;
        };
    }

    /** Creates a provider without extra configuration. */
    public static <T extends BlockEntity> BlockEntityRendererProvider<T, State> of(Armature armature) {
        return of(armature, renderer -> {});
    }

    public Armature armature() {
        return settings.armature;
    }

    /** Adds an animator setup (see {@link Animator}). */
    public ArmatureBlockRenderer<T> animate(Consumer<Animator> setup) {
        // Each call adds one more setup and keeps the earlier ones.
        settings.setups.add(setup);
        return this;
    }

    /** Texture for slot 0, chosen per block entity. */
    public ArmatureBlockRenderer<T> texture(Function<T, @Nullable ResourceLocation> texture) {
        // Replaces any earlier function; if none is ever set, State.texture stays null.
        settings.texture = texture;
        return this;
    }

    /** Scales the baked model relative to its native unit size. */
    public ArmatureBlockRenderer<T> scale(float scale) {
        // Copied into State.modelScale on each extraction and also used to scale the reach in
        // shouldRenderOffScreen.
        settings.scale = scale;
        return this;
    }

    /** Turns models to the block's facing, read from common block-state properties (default on). */
    public ArmatureBlockRenderer<T> facing(boolean facing) {
        this.facing = facing;
        return this;
    }

    /** Sets the view distance in blocks (default 64). */
    public ArmatureBlockRenderer<T> viewDistance(int blocks) {
        this.viewDistance = blocks;
        return this;
    }

    /** Adds an attachment rendered at the named attachment point. */
    public ArmatureBlockRenderer<T> attach(String point, ArmatureAttachment attachment) {
        settings.attachments.add(new ArmatureRenderSettings.Attached(point, attachment));
        return this;
    }

    /** Hook for per-block-entity animator setup. */
    protected void setupAnimator(Animator animator, T blockEntity) {}

    /** Resolves facing from common block-state properties; override for custom states. */
    protected Direction facing(T blockEntity, BlockState state) {
        if (!facing) return Direction.NORTH;
        // HORIZONTAL_FACING is checked first, so it wins if a state has both properties.
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        }
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.getValue(BlockStateProperties.FACING);
        }
        return Direction.NORTH;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(T blockEntity, State state, float partialTicks, Vec3 cameraPosition,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        // Fills base fields such as lightCoords and breakProgress, which submit reads later.
        BlockEntityRenderState.extractBase(blockEntity, state, breakProgress);
        // Must be set before place() runs, because place() reads state.facing and
        // state.modelScale.
        state.facing = facing(blockEntity, blockEntity.getBlockState());
        state.modelScale = settings.scale;

        // The per-entity hook is passed as a callback, so the settings decide when setupAnimator
        // runs.
        Animator animator = settings.animator(blockEntity, animator1 -> setupAnimator(animator1, blockEntity));
        BakedArmature armature = settings.armature.get();

        // Starts at the block's minimum corner in world coordinates; place() then moves to the
        // block centre.
        Matrix4f modelToWorld = new Matrix4f().translation(blockEntity.getBlockPos().getX(), blockEntity.getBlockPos().getY(), blockEntity.getBlockPos().getZ());
        place(modelToWorld, state);
        // Applied last, so the armature's own model transform is the innermost step.
        modelToWorld.mul(ArmatureDraw.modelTransform(armature));
        state.frame = animator.update(GameClock.seconds(), partialTicks, modelToWorld);

        state.texture = this.settings.texture != null ? this.settings.texture.apply(blockEntity) : null;
    }

    /**
     * Moves to the block centre, rotates, drops half a block, then scales, so scaling pivots at
     * the bottom centre. For example, NORTH (yaw 180) gives no turn, SOUTH (yaw 0) a 180° turn,
     * and EAST (yaw 270) a -90° turn about Y.
     */
    private static void place(Matrix4f matrix, State state) {
        matrix.translate(0.5f, 0.5f, 0.5f);
        switch (state.facing) {
            case UP -> matrix.rotateX(Mth.HALF_PI);
            case DOWN -> matrix.rotateX(-Mth.HALF_PI);
            default -> matrix.rotateY((180f - state.facing.toYRot()) * Mth.DEG_TO_RAD);
        }
        // This shift happens in the rotated frame, so for UP and DOWN it moves along a horizontal
        // axis rather than downward.
        matrix.translate(0f, -0.5f, 0f);
        matrix.scale(state.modelScale);
    }

    @Override
    public void submit(State state, PoseStack poseStack, net.minecraft.client.renderer.SubmitNodeCollector collector,
                       net.minecraft.client.renderer.state.level.CameraRenderState camera) {
        if (state.frame == null) return;
        poseStack.pushPose();
        // Only placement is applied here, not block position, unlike the matrix built during
        // extraction.
        Matrix4f placement = new Matrix4f();
        place(placement, state);
        poseStack.mulPose(placement);
        ResourceLocation texture = state.texture;
        // The texture lambda replaces only slot 0; every other slot returns null.
        ArmatureDraw.submit(state.frame, poseStack, collector,
                ArmatureDraw.Style.lit(state.lightCoords)
                        .crumbling(state.breakProgress)
                        .texture(texture == null ? null : slot -> slot == 0 ? texture : null));
        // Called inside the same pushed pose, so attachments share the model's placement.
        settings.submitAttachments(state.frame, poseStack, collector, state.lightCoords);
        // Undoes the placement so it doesn't leak to later submissions on the same stack.
        poseStack.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen() {
        AABB bounds = settings.armature.get().bounds();
        // Converts 24 blocks into model units. Scale 0.5 gives reach 48 and scale 2 gives 12. Any
        // scale below 0.01, including zero or negative values, is treated as 0.01, giving reach
        // 2400.
        float reach = 24f / Math.max(0.01f, settings.scale); // blocks in model units
        // X and Z are checked in both directions, but Y only upward, with 1.5 times the reach.
        return bounds.minX < -reach || bounds.maxX > reach
                || bounds.minZ < -reach || bounds.maxZ > reach
                || bounds.maxY > reach * 1.5f;
    }

    @Override
    public int getViewDistance() {
        return viewDistance;
    }
}
