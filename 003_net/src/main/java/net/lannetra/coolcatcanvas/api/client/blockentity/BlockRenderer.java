/*
 * Draws a block entity in two phases: extraction copies what is needed from the block entity into
 * a render state, and submission draws from that state. Builder methods set view distance, detail
 * bands, bounds, reach, facing and layers before use. Extraction fills the common fields, runs
 * onFrame once per frame, calls the subclass extract, then each layer whose detail allows it.
 * Submission turns the pose to the block's facing, calls render and the same layers in list order,
 * and can draw a debug box. When pooled, one state object is shared, so each extraction must be
 * followed by its own submit before the next.
 */
package net.lannetra.coolcatcanvas.api.client.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToDoubleFunction;

import net.lannetra.coolcatcanvas.internal.client.blockentity.BlockRenderFrames;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public abstract class BlockRenderer<T extends BlockEntity, S extends BlockRenderState> implements BlockEntityRenderer<T> {
    /**
     * Per-direction rotations about the block centre, indexed by ordinal; UNTURNS holds each one's
     * conjugate, which for these unit quaternions is the inverse.
     */
    private static final Quaternionf[] TURNS = new Quaternionf[Direction.values().length];
    private static final Quaternionf[] UNTURNS = new Quaternionf[Direction.values().length];

    /**
     * Unbounded box returned by getRenderBoundingBox, so any test of it against a region passes
     * and visibility rests on m_142756_ instead.
     */
    private static final AABB EVERYWHERE = new AABB(
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY
    );

    private static final int BOUNDS_COLOR         = 0xFF55FFFF; // full detail:    cyan
    private static final int REDUCED_BOUNDS_COLOR = 0xFFFFFF55; // reduced detail: yellow
    private static final int MINIMAL_BOUNDS_COLOR = 0xFFFF5555; // minimal detail: red

    protected final BlockEntityRendererProvider.Context context;

    /**
     * One context reused for every extraction; set is called before each use, so it only holds the
     * current block's camera, tick fraction and level.
     */
    private final BlockRenderContext extractContext;
    private final List<BlockRenderLayer<? super T, ? super S, ?>> layers = new ArrayList<>();
    /**
     * Single scratch box reset by boundsOf on every call; callers must copy its values out before
     * the next call.
     */
    private final RenderBounds box = new RenderBounds();

    /**
     * Lazily built state returned by createRenderState while pooled.
     */
    @Nullable private S shared;
    private int viewDistance = 64;
    /**
     * Detail thresholds in blocks, index 0 being full detail; NaN marks levels never set, which
     * detailAt skips.
     */
    private double[] bands = new double[0];

    @Nullable private BoundsFunction<? super T> bounds;
    @Nullable private ToDoubleFunction<? super T> reach;
    private Facing facing = Facing.NONE;
    private boolean pooled = true;
    private boolean trackLookedAt;
    @Nullable private Boolean offScreen;

    /**
     * Last frame number seen; it starts at Integer.MIN_VALUE so the first extraction in a frame
     * runs onFrame.
     */
    private int lastFrame = Integer.MIN_VALUE;

    static {
        for (Direction direction : Direction.values()) {
            Quaternionf turn = switch (direction) {
                case UP -> new Quaternionf().rotationX(1.5707964F);
                case DOWN -> new Quaternionf().rotationX(-1.5707964F);
                // Horizontal directions spin about Y by 180 minus m_122435_ degrees, converted to
                // radians; UP and DOWN tilt a quarter turn about X instead.
                default -> new Quaternionf().rotationY((180F - direction.m_122435_()) * 0.017453292F);
            };

            TURNS[direction.ordinal()] = turn;
            UNTURNS[direction.ordinal()] = new Quaternionf(turn).conjugate();
        }
    }

    protected BlockRenderer(BlockEntityRendererProvider.Context context) {
        this.context = context;
        this.extractContext = new BlockRenderContext(context);
    }

    public BlockRenderer<T, S> viewDistance(int blocks) {
        this.viewDistance = blocks;
        return this;
    }

    /**
     * Growing the array pads with zeros from copyOf, which the fill turns into NaN up to the new
     * slot; for example, detail(2, 32) on an empty array gives [NaN, NaN, 32].
     */
    public BlockRenderer<T, S> detail(int detail, double blocks) {
        if (detail < 0) {
            throw new IllegalArgumentException("Detail levels start at 0 (Detail.FULL)");
        } else if (detail >= bands.length) {
            int from = bands.length;

            this.bands = Arrays.copyOf(bands, detail + 1);
            Arrays.fill(bands, from, detail, Double.NaN);
        }

        this.bands[detail] = blocks;
        return this;
    }

    public BlockRenderer<T, S> bounds(BoundsFunction<? super T> bounds) {
        this.bounds = bounds;
        return this;
    }

    public BlockRenderer<T, S> reach(ToDoubleFunction<? super T> reach) {
        this.reach = reach;
        return this;
    }

    public BlockRenderer<T, S> facing(Facing facing) {
        this.facing = facing;
        return this;
    }

    public BlockRenderer<T, S> pooled(boolean pooled) {
        this.pooled = pooled;
        return this;
    }

    public BlockRenderer<T, S> trackLookedAt() {
        this.trackLookedAt = true;
        return this;
    }

    public BlockRenderer<T, S> offScreen(boolean offScreen) {
        this.offScreen = offScreen;
        return this;
    }

    public BlockRenderer<T, S> layer(BlockRenderLayer<? super T, ? super S, ?> layer) {
        this.layers.add(layer);
        return this;
    }

    protected abstract S newState();

    protected abstract void extract(T blockEntity, S state, BlockRenderContext context);

    protected abstract void render(S state, PoseStack poseStack, MultiBufferSource buffers, Camera camera);

    protected void onFrame() {}

    /**
     * With Facing.ALL the f_61372_ property wins; otherwise f_61374_ is tried first, and f_61372_
     * is used only when its axis passes m_122479_, else NORTH.
     */
    protected Direction direction(T blockEntity) {
        if (facing == Facing.NONE) return Direction.NORTH;

        BlockState block = blockEntity.m_58900_();
        if (facing == Facing.ALL && block.m_61138_(BlockStateProperties.f_61372_)) {
            return block.m_61143_(BlockStateProperties.f_61372_);
        } else if (block.m_61138_(BlockStateProperties.f_61374_)) {
            return block.m_61143_(BlockStateProperties.f_61374_);
        } else if (block.m_61138_(BlockStateProperties.f_61372_)) {
            return block.m_61143_(BlockStateProperties.f_61372_).m_122434_().m_122479_()
                    ? block.m_61143_(BlockStateProperties.f_61372_) : Direction.NORTH;
        } else return Direction.NORTH;
    }

    /**
     * Fetch or return the current render state instance this block entity should use.
     */
    public S createRenderState() {
        // Unpooled renderers hand out a fresh state each call, so states can be held across
        // several blocks.
        if (!pooled) return createUnpooledState();
        if (this.shared == null) this.shared = createUnpooledState();
        return this.shared;
    }

    public final S createUnpooledState() {
        S state = newState();
        state.layers = newLayerStates();
        return state;
    }

    /**
     * Slot i is always made by layers.get(i).newState(), which is what lets extractLayer and
     * submitLayer cast it back to that layer's state type.
     */
    private Object[] newLayerStates() {
        Object[] states = new Object[this.layers.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = layers.get(i).newState();
        }

        return states;
    }

    @Override
    public boolean m_142756_(T blockEntity, Vec3 cameraPosition) {
        BlockPos pos = blockEntity.m_58899_();
        // Offsets run from the camera to the block centre, hence the 0.5.
        double dx = pos.m_123341_() + 0.5 - cameraPosition.f_82479_;
        double dy = pos.m_123342_() + 0.5 - cameraPosition.f_82480_;
        double dz = pos.m_123343_() + 0.5 - cameraPosition.f_82481_;

        // Reach scales the view distance per block; with viewDistance 64 and reach 2, anything at
        // 128 blocks or further is rejected before the view test.
        double far = viewDistance * reachOf(blockEntity);
        if ((dx * dx) + (dy * dy) + (dz * dz) >= far * far) {
            return false;
        } else {
            RenderBounds box = boundsOf(blockEntity);
            return BlockRenderFrames.inView(pos, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        }
    }

    @Override
    public AABB getRenderBoundingBox(T blockEntity) {
        return EVERYWHERE;
    }

    @Override
    public boolean m_5932_(T blockEntity) {
        // An explicit offScreen setting wins; otherwise it follows reachesOut, which is true once
        // a bounds function is set.
        return this.offScreen != null ? this.offScreen : reachesOut();
    }

    protected boolean reachesOut() {
        return this.bounds != null;
    }

    @Override
    public int m_142163_() {
        return this.viewDistance;
    }

    /**
     * Full-system render entrypoint. Prefer, where possible, overriding
     * {@link #extract(T, S, BlockRenderContext)}, {@link #render(S, PoseStack, MultiBufferSource, Camera)},
     * and {@link BlockRenderLayer} — implementing most of {@code submit} currently prevents you from
     * using system features.
     */
    @Override
    public void m_6922_(T blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        // The camera position is read here because extraction needs it for distance and detail.
        Camera camera = camera(this.context);
        S state = createRenderState();

        extractRenderState(blockEntity, state, partialTicks, camera.m_90583_());

        // Light and overlay from the caller replace the level-derived values extraction just
        // wrote, so this must follow extractRenderState.
        state.lightCoords = light;
        state.overlayCoords = overlay;
        submit(state, poseStack, buffers, camera);
    }

    public void extractRenderState(T blockEntity, S state, float partialTicks, Vec3 cameraPosition) {
        Level level = blockEntity.m_58904_();
        BlockPos pos = blockEntity.m_58899_();

        state.blockPos = pos;
        state.blockState = blockEntity.m_58900_();
        state.blockEntityType = blockEntity.m_58903_();
        // Without a level a fixed packed light value is used, the same one ItemLayer uses for
        // fullBright.
        state.lightCoords = level != null ? LevelRenderer.m_109541_(level, pos) : 15728880;
        state.overlayCoords = OverlayTexture.f_118083_;

        // run the once-per-frame hook before any per-instance work reads it
        int frame = BlockRenderFrames.current();
        // Compare by frame number rather than per call so onFrame runs once even when many blocks
        // share this renderer.
        if (frame != this.lastFrame) {
            this.lastFrame = frame;
            onFrame();
        }

        double dx = pos.m_123341_() + 0.5 - cameraPosition.f_82479_;
        double dy = pos.m_123342_() + 0.5 - cameraPosition.f_82480_;
        double dz = pos.m_123343_() + 0.5 - cameraPosition.f_82481_;

        double reach = reachOf(blockEntity);

        state.distanceSq = (dx * dx) + (dy * dy) + (dz * dz);
        state.reach = (float) reach;
        // Detail comes from squared distance so no square root is needed.
        state.detail = detailAt(state.distanceSq, reach);
        state.partialTicks = partialTicks;
        state.gameTime = level != null ? level.m_46467_() : 0L;
        state.time = state.gameTime + partialTicks;
        state.facing = direction(blockEntity);
        state.posed = facing != Facing.NONE;
        state.lookedAt = trackLookedAt && lookedAt(pos);
        // Reset every time because a pooled state carries the previous block's skip flag.
        state.skip = false;

        // Bounds are computed only when the debug box is shown, since boundsOf can call the user
        // bounds function.
        state.showBounds = Minecraft.m_91087_().m_91290_().m_114377_();
        if (state.showBounds) {
            RenderBounds box = boundsOf(blockEntity);

            state.minX = box.minX;
            state.minY = box.minY;
            state.minZ = box.minZ;
            state.maxX = box.maxX;
            state.maxY = box.maxY;
            state.maxZ = box.maxZ;
        }

        // Layers added after this state was built would otherwise index past the array; rebuilding
        // discards every earlier layer state.
        if (state.layers.length != this.layers.size()) {
            state.layers = newLayerStates();
        }

        this.extractContext.set(cameraPosition, partialTicks, level);
        this.extract(blockEntity, state, this.extractContext);

        // The subclass extract can set skip to stop before any layer work; submit then draws
        // nothing.
        if (state.skip) {
            return;
        }

        for (int i = 0; i < this.layers.size(); i++) {
            BlockRenderLayer<? super T, ? super S, ?> layer = this.layers.get(i);
            // Higher detail numbers mean less detail, so a layer with detail 2 runs at levels 0, 1
            // and 2.
            if (state.detail <= layer.detail()) {
                extractLayer(layer, blockEntity, state, state.layers[i], this.extractContext);
            }
        }
    }

    public void submit(S state, PoseStack poseStack, MultiBufferSource buffers, Camera camera) {
        if (state.skip) return;

        // The push is matched by the pop below, so the turn never leaks into the bounds box or the
        // caller's pose.
        poseStack.m_85836_();

        if (state.posed) {
            // Rotation is around the block centre (0.5, 0.5, 0.5) so the model stays inside its
            // own block.
            poseStack.m_272245_(TURNS[state.facing.ordinal()], 0.5F, 0.5F, 0.5F);
        }

        render(state, poseStack, buffers, camera);

        for (int i = 0; i < this.layers.size(); i++) {
            BlockRenderLayer<? super T, ? super S, ?> layer = this.layers.get(i);
            if (state.detail <= layer.detail()) {
                submitLayer(layer, state, state.layers[i], poseStack, buffers, camera);
            }
        }

        poseStack.m_85849_();

        // Drawn after the pop, so the box is in the untransformed block space that growBounds
        // filled.
        if (state.showBounds) {
            submitBounds(state, poseStack, buffers);
        }
    }

    /**
     * Applies the inverse of the facing turn, letting code inside render get back to unrotated
     * axes.
     */
    public static void unturn(BlockRenderState state, PoseStack poseStack) {
        if (!state.posed) {
            return;
        }

        poseStack.m_252781_(UNTURNS[state.facing.ordinal()]);
    }

    public static Matrix4f turn(BlockRenderState state, Matrix4f matrix) {
        if (!state.posed) {
            return matrix;
        }

        return matrix.rotateAround(TURNS[state.facing.ordinal()], 0.5F, 0.5F, 0.5F);
    }

    static Camera camera(BlockEntityRendererProvider.Context context) {
        Camera camera = context.m_173581_().f_112249_;
        // Falls back to the game's own camera when the context's field is null.
        return camera != null ? camera : Minecraft.m_91087_().f_91063_.m_109153_();
    }

    private static <T extends BlockEntity, S extends BlockRenderState, L> void extractLayer(
            BlockRenderLayer<? super T, ? super S, L> layer,
            T blockEntity,
            S state,
            Object layerState, BlockRenderContext context
    ) {
        layer.extract(blockEntity, state, (L) layerState, context);
    }

    private static <S extends BlockRenderState, L> void submitLayer(
            BlockRenderLayer<?, ? super S, L> layer,
            S state,
            Object layerState,
            PoseStack poseStack,
            MultiBufferSource buffers,
            Camera camera
    ) {
        layer.submit(state, (L) layerState, poseStack, buffers, camera);
    }

    private double reachOf(T blockEntity) {
        // Missing reach means 1; values are clamped to at least 0.001 so zero or negative reach
        // cannot zero out the view distance or bands.
        return reach == null ? 1 : Math.max(0.001, reach.applyAsDouble(blockEntity));
    }

    private RenderBounds boundsOf(T blockEntity) {
        RenderBounds box = this.box.reset();

        growBounds(blockEntity, box);
        return box;
    }

    protected void growBounds(T blockEntity, RenderBounds box) {
        if (bounds != null) bounds.bounds(blockEntity, box);
    }

    /**
     * First matching band wins; with bands [NaN, NaN, 32] and reach 1, a block 20 blocks away
     * gives 400 <= 1024 and returns 2, while 40 blocks away returns bands.length, 3.
     */
    private int detailAt(double distanceSq, double reach) {
        for (int i = 0; i < bands.length; i++) {
            double band = bands[i] * reach;
            if (!Double.isNaN(band) && distanceSq <= band * band) {
                return i;
            }
        }

        return bands.length;
    }

    private static boolean lookedAt(BlockPos pos) {
        return Minecraft.m_91087_().f_91077_ instanceof BlockHitResult hit
                && hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82425_().equals(pos);
    }

    private static void submitBounds(BlockRenderState state, PoseStack poseStack, MultiBufferSource buffers) {
        // Detail 0 or below is cyan, 1 is yellow, anything higher red; channels are pulled from
        // the packed colour, for cyan 0x55/255 ≈ 0.33 red and 1 for green and blue.
        int color = state.detail <= 0 ? BOUNDS_COLOR : state.detail == 1 ? REDUCED_BOUNDS_COLOR : MINIMAL_BOUNDS_COLOR;
        LevelRenderer.m_109608_(
                poseStack, buffers.m_6299_(RenderType.m_110504_()),
                state.minX, state.minY, state.minZ, state.maxX, state.maxY, state.maxZ,
                (color >> 16 & 0xFF) / 255F, (color >> 8 & 0xFF) / 255F, (color & 0xFF) / 255F, 1F
        );
    }

    @FunctionalInterface
    public interface BoundsFunction<T> {
        void bounds(T blockEntity, RenderBounds box);
    }
}
