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
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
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

/**
 * A block entity renderer split into two phases.
 * <p>
 * {@link #extract} fills a render state from the world; {@link #submit} then draws from that
 * state into the frame's buffers. Layers register for independent rendering steps, each with its
 * own state and extraction.
 *
 * @param <T> the block entity
 * @param <S> the render state
 */
public abstract class BlockRenderer<T extends BlockEntity, S extends BlockRenderState> implements BlockEntityRenderer<T> {
    /**
     * Rotates each facing's local ground onto it.
     */
    private static final Quaternionf[] TURNS = new Quaternionf[Direction.values().length];
    /**
     * Undoes {@link #TURNS}.
     */
    private static final Quaternionf[] UNTURNS = new Quaternionf[Direction.values().length];

    /**
     * A box covering everything, so the frame's bounding-box cull never drops the block.
     */
    private static final AABB EVERYWHERE = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    /**
     * The outline color for the full-detail bounds.
     */
    private static final int BOUNDS_COLOR = 0xFF55FFFF;
    /**
     * The outline color for the reduced-detail bounds.
     */
    private static final int REDUCED_BOUNDS_COLOR = 0xFFFFFF55;
    /**
     * The outline color for the minimal-detail bounds.
     */
    private static final int MINIMAL_BOUNDS_COLOR = 0xFFFF5555;

    /**
     * How a block entity grows its own render bounds.
     *
     * @param <T> the block entity
     */
    @FunctionalInterface
    public interface BoundsFunction<T> {
        /**
         * Grows the box from the block.
         *
         * @param blockEntity the block being extracted
         * @param box         the box to grow
         */
        void bounds(T blockEntity, RenderBounds box);
    }

    protected final BlockEntityRendererProvider.Context context;
    private final BlockRenderContext extractContext;
    private final List<BlockRenderLayer<? super T, ? super S, ?>> layers = new ArrayList<>();
    private final RenderBounds box = new RenderBounds();
    @Nullable
    private S shared;

    /**
     * Unscaled; shouldRender multiplies it by the block's reach.
     */
    private int viewDistance = 64;
    /**
     * The detail band boundaries
     */
    private double[] bands = new double[0];
    @Nullable
    private BoundsFunction<? super T> bounds;
    @Nullable
    private ToDoubleFunction<? super T> reach;
    private Facing facing = Facing.NONE;
    private boolean pooled = true;
    private boolean trackLookedAt;
    @Nullable
    private Boolean offScreen;
    /**
     * Starts at Integer.MIN_VALUE so the first extraction sees a new frame and runs onFrame.
     */
    private int lastFrame = Integer.MIN_VALUE;

    static {
        for (Direction facing : Direction.values()) {
            Quaternionf turn = switch (facing) {
                // UP and DOWN tip the local ground a quarter turn about X, one way or the other.
                case UP -> new Quaternionf().rotationX((float) Math.PI / 2);
                case DOWN -> new Quaternionf().rotationX(-(float) Math.PI / 2);
                // North has a Y rotation of 180, so it turns by 0 and is the identity. South (0)
                // turns by 180 degrees.
                default -> new Quaternionf().rotationY((180F - facing.toYRot()) * Mth.DEG_TO_RAD);
            };
            TURNS[facing.ordinal()] = turn;
            // The conjugate of a unit quaternion is its inverse, so each UNTURNS entry reverses
            // its TURNS entry.
            UNTURNS[facing.ordinal()] = new Quaternionf(turn).conjugate();
        }
    }

    /**
     * Builds the renderer around the provider the dispatcher gives it.
     *
     * @param context the provider the renderer is created from
     */
    protected BlockRenderer(BlockEntityRendererProvider.Context context) {
        this.context = context;
        this.extractContext = new BlockRenderContext(context);
    }

    /**
     * Sets how far out the block draws, scaled by its {@link #reach(ToDoubleFunction) reach}.
     * <p>
     * By default 64 blocks.
     *
     * @param blocks the draw distance in blocks for an unscaled block
     * @return this renderer, for chaining
     */
    public BlockRenderer<T, S> viewDistance(int blocks) {
        this.viewDistance = blocks;
        return this;
    }

    /**
     * Sets the distance band for a detail level: within {@code blocks} blocks, scaled by the reach,
     * the level applies unless a finer one already does.
     * <p>
     * A renderer without bands draws in full detail at every distance. Levels left unset between
     * configured ones are skipped; beyond the last band the detail is one past it.
     *
     * @param level  the detail level
     * @param blocks the band's reach
     * @return this renderer, for chaining
     * @throws IllegalArgumentException if the level is negative
     */
    public BlockRenderer<T, S> detail(int level, double blocks) {
        if (level < 0) throw new IllegalArgumentException("Detail levels start at 0 (Detail.FULL)");
        // Growing the array NaN-fills the new gaps below the requested level. For example, one
        // band plus detail(3, 40) gives [b0, NaN, NaN, 40]. Setting an existing level just
        // overwrites it.
        if (level >= bands.length) {
            int from = bands.length;
            bands = Arrays.copyOf(bands, level + 1);
            Arrays.fill(bands, from, level, Double.NaN);
        }
        // Bands are not checked for order. detailAt takes the first match, so a finer level with a
        // wider band hides coarser ones.
        bands[level] = blocks;
        return this;
    }

    /**
     * Builds up a block entity's own bounds, for the view cull and the outline.
     *
     * @param bounds the bounds provider
     * @return this renderer, for chaining
     */
    public BlockRenderer<T, S> bounds(BoundsFunction<? super T> bounds) {
        this.bounds = bounds;
        return this;
    }

    /**
     * Scales how far and how large this block reaches over the base its {@link #viewDistance viewDistance(blocks)}
     * assumed for an unscaled one.
     * <p>
     * The reach multiplies both the view distance and the detail bands, and is kept at least
     * {@code 0.001}.
     *
     * @param reach the block's reach factor
     * @return this renderer, for chaining
     */
    public BlockRenderer<T, S> reach(ToDoubleFunction<? super T> reach) {
        this.reach = reach;
        return this;
    }

    /**
     * Obeys the facing the block entity's state reads, turning every submit onto it.
     * <p>
     * By default blocks render upright whatever their state faces. Vertical facings turn only under
     * {@link Facing#ALL}; otherwise they fall back to north.
     *
     * @param facing which facings turn the renderer
     * @return this renderer, for chaining
     */
    public BlockRenderer<T, S> facing(Facing facing) {
        this.facing = facing;
        return this;
    }

    /**
     * Refills one render state across every block, for the renderer's frames to extract into and
     * submit from.
     * <p>
     * On by default, the pool spares a state per render: correct only when every block's extraction
     * overwrites each field read, so renderers that leave a field unwritten turn it off.
     *
     * @param pooled whether the renderer shares one refilled state
     * @return this renderer, for chaining
     */
    public BlockRenderer<T, S> pooled(boolean pooled) {
        this.pooled = pooled;
        return this;
    }

    /**
     * Records during extraction whether the crosshair targets the block, in
     * {@link BlockRenderState#lookedAt}.
     * <p>
     * Off by default, leaving {@code lookedAt} false.
     *
     * @return this renderer, for chaining
     */
    public BlockRenderer<T, S> trackLookedAt() {
        this.trackLookedAt = true;
        return this;
    }

    /**
     * Sets whether the block renders even when its position is off-screen.
     * <p>
     * By default it does exactly when {@linkplain #bounds bounds} are set.
     *
     * @param offScreen whether the block renders off-screen
     * @return this renderer, for chaining
     */
    public BlockRenderer<T, S> offScreen(boolean offScreen) {
        this.offScreen = offScreen;
        return this;
    }

    /**
     * Adds an independent render layer, applied in registration order after the block's own render.
     *
     * @param layer the layer to extract and submit
     * @return this renderer, for chaining
     */
    public BlockRenderer<T, S> layer(BlockRenderLayer<? super T, ? super S, ?> layer) {
        layers.add(layer);
        return this;
    }

    /**
     * Creates the render state extract writes into.
     *
     * @return a fresh render state
     */
    protected abstract S newState();

    /**
     * Fills the block's state from the world.
     *
     * @param blockEntity   the block entity being extracted
     * @param state         the render state to fill
     * @param context       the frame state shared across layers
     */
    protected abstract void extract(T blockEntity, S state, BlockRenderContext context);

    /**
     * Renders from the extracted state into the frame's buffers.
     *
     * @param state      the extracted render state
     * @param poseStack  the render poseStack
     * @param buffer     the buffer source holding the frame's vertex consumers
     * @param camera     the active camera, for rotating toward it
     */
    protected abstract void render(S state, PoseStack poseStack, MultiBufferSource buffer, Camera camera);

    /**
     * Reacts to entering a new frame, before its first extract.
     */
    protected void onFrame() {
    }

    /**
     * Reads the way this block faces out of its block entity's block state or elsewhere.
     * <p>
     * Under {@link Facing#NONE} it is north. Under {@link Facing#ALL} a {@code FACING} property is
     * read as is; otherwise a {@code HORIZONTAL_FACING} property, then a horizontal {@code FACING}
     * one, else north.
     *
     * @param blockEntity the block entity being extracted
     * @return the way the block faces
     */
    protected Direction direction(T blockEntity) {
        if (facing == Facing.NONE) return Direction.NORTH;
        BlockState block = blockEntity.getBlockState();
        if (facing == Facing.ALL && block.hasProperty(BlockStateProperties.FACING)) return block.getValue(BlockStateProperties.FACING);
        if (block.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return block.getValue(BlockStateProperties.HORIZONTAL_FACING);
        if (block.hasProperty(BlockStateProperties.FACING)) {
            Direction face = block.getValue(BlockStateProperties.FACING);
            return face.getAxis().isHorizontal() ? face : Direction.NORTH;
        }
        return Direction.NORTH;
    }

    public S createRenderState() {
        // Unpooled, every call builds a new state. Pooled, all calls return the same lazily built
        // object, so each extraction must be submitted before the next one.
        if (!pooled) return createUnpooledState();
        if (shared == null) shared = createUnpooledState();
        return shared;
    }

    /**
     * Creates a fresh render state the renderer never shares, for when the extraction must survive a
     * coming extract.
     * <p>
     * It is built exactly like the shared state, layer states included.
     *
     * @return a fresh state
     */
    public final S createUnpooledState() {
        S state = newState();
        // Layer states are positional: entry i belongs to layer i. extractLayer and submitLayer
        // cast on that basis.
        state.layers = newLayerStates();
        return state;
    }

    private Object[] newLayerStates() {
        Object[] states = new Object[layers.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = layers.get(i).newState();
        }
        return states;
    }

    @Override
    public boolean shouldRender(T blockEntity, Vec3 cameraPosition) {
        BlockPos pos = blockEntity.getBlockPos();
        // Distance is measured from the block's center, not its corner.
        double dx = pos.getX() + 0.5 - cameraPosition.x;
        double dy = pos.getY() + 0.5 - cameraPosition.y;
        double dz = pos.getZ() + 0.5 - cameraPosition.z;
        double far = viewDistance * reachOf(blockEntity);
        // Squares are compared to skip a square root. The test is >=, so a block exactly at the
        // limit is dropped. For example, a view distance of 64 with reach 0.5 drops blocks from 32
        // blocks out.
        if (dx * dx + dy * dy + dz * dz >= far * far) return false;
        // The box is the shared scratch box, which is reset on each call, so it is read before any
        // other bounds are built.
        RenderBounds box = boundsOf(blockEntity);
        return BlockRenderFrames.inView(pos, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /**
     * Claims a box covering everything, leaving culling to {@link #shouldRender}.
     *
     * @param blockEntity the block entity being drawn
     * @return an infinite box
     */
    @Override
    public AABB getRenderBoundingBox(T blockEntity) {
        // The infinite box keeps the dispatcher's own cull from rejecting the block, so distance
        // and view are judged only in shouldRender.
        return EVERYWHERE;
    }

    /**
     * Reads whether the block renders even when its position is off-screen.
     *
     * @param blockEntity the block entity being extracted
     * @return the configured value, else {@link #reachesOut()}
     */
    @Override
    public boolean shouldRenderOffScreen(T blockEntity) {
        // A null offScreen means the value was never configured.
        return offScreen != null ? offScreen : reachesOut();
    }

    /**
     * @return whether the block draws beyond its own position, by default when bounds are set
     */
    protected boolean reachesOut() {
        return bounds != null;
    }

    @Override
    public int getViewDistance() {
        // This is the unscaled distance. Reach applies only in shouldRender.
        return this.viewDistance;
    }

    /**
     * Runs both sides of the renderer in the dispatcher's frame: it {@link #extractRenderState extracts}
     * into a render state, takes the dispatcher's light and overlay, and {@link #submit submits} within
     * the call.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        Camera camera = camera(context);
        S state = createRenderState();
        extractRenderState(blockEntity, state, partialTick, camera.getPosition());
        // Written after extraction so the dispatcher's light and overlay override the values
        // extractRenderState computed.
        state.lightCoords = packedLight;
        state.overlayCoords = packedOverlay;
        submit(state, poseStack, buffer, camera);
    }

    /**
     * Extracts a block from the world.
     * <p>
     * It fills the shared fields — position, light, detail level, clock, distance, facing and bounds —
     * then the block's own state, and then each layer's within the detail level, unless the block's
     * extraction skipped the frame.
     *
     * @param blockEntity   the block entity being extracted
     * @param state         the render state to fill
     * @param partialTick   interpolation between the previous and current tick
     * @param cameraPosition   the camera position, for the detail level
     */
    public void extractRenderState(T blockEntity, S state, float partialTick, Vec3 cameraPosition) {
        Level level = blockEntity.getLevel();
        BlockPos pos = blockEntity.getBlockPos();
        state.blockPos = pos;
        state.blockState = blockEntity.getBlockState();
        state.blockEntityType = blockEntity.getType();
        // Without a level the block is lit at full brightness.
        state.lightCoords = level != null ? LevelRenderer.getLightColor(level, pos) : LightTexture.FULL_BRIGHT;
        state.overlayCoords = OverlayTexture.NO_OVERLAY;
        int frame = BlockRenderFrames.current();
        // onFrame runs once per frame per renderer, before that frame's first extract.
        if (frame != lastFrame) {
            lastFrame = frame;
            onFrame();
        }
        double dx = pos.getX() + 0.5 - cameraPosition.x;
        double dy = pos.getY() + 0.5 - cameraPosition.y;
        double dz = pos.getZ() + 0.5 - cameraPosition.z;
        double reach = reachOf(blockEntity);
        state.distanceSq = dx * dx + dy * dy + dz * dz;
        state.reach = (float) reach;
        // The distance stays unscaled while the bands are scaled by reach, which has the same
        // effect as dividing the distance by reach.
        state.detail = detailAt(state.distanceSq, reach);
        state.partialTicks = partialTick;
        state.gameTime = level != null ? level.getGameTime() : 0;
        // Kept as a double so the fraction survives when added to large game times.
        state.time = state.gameTime + partialTick;
        state.facing = direction(blockEntity);
        state.posed = facing != Facing.NONE;
        state.lookedAt = trackLookedAt && lookedAt(pos);
        // Must be cleared here, because a pooled state still carries the previous block's skip.
        state.skip = false;
        state.showBounds = Minecraft.getInstance().getEntityRenderDispatcher().shouldRenderHitBoxes();
        // Corners are copied only while hitboxes show; otherwise they keep stale values. submit
        // reads them only under the same flag.
        if (state.showBounds) {
            RenderBounds box = boundsOf(blockEntity);
            state.minX = box.minX;
            state.minY = box.minY;
            state.minZ = box.minZ;
            state.maxX = box.maxX;
            state.maxY = box.maxY;
            state.maxZ = box.maxZ;
        }
        // Covers layers added after the state was built. All layer states are then rebuilt fresh,
        // not only the new ones.
        if (state.layers.length != layers.size()) state.layers = newLayerStates();
        // Must run before extract, so the block and its layers see this block's level and timing.
        extractContext.set(cameraPosition, partialTick, level);
        extract(blockEntity, state, extractContext);
        // A skipped frame fills no layer state. submit returns early for the same flag.
        if (state.skip) return;
        for (int i = 0; i < layers.size(); i++) {
            BlockRenderLayer<? super T, ? super S, ?> layer = layers.get(i);
            // Same test as in submit, so a layer's state is drawn only in a frame that filled it.
            if (state.detail <= layer.detail()) extractLayer(layer, blockEntity, state, state.layers[i], extractContext);
        }
    }

    /**
     * Submits the render state: pushes a pose, turns it onto a posed facing about the block's center,
     * renders the block and each layer within the detail level, pops the pose, then draws the bounds
     * outline when hitboxes are shown.
     * <p>
     * Does nothing when the frame was skipped.
     *
     * @param state     the frame's state
     * @param poseStack the render poseStack
     * @param buffer    the buffer source holding the frame's vertex consumers
     * @param camera    the active camera, for rotating toward it
     */
    public void submit(S state, PoseStack poseStack, MultiBufferSource buffer, Camera camera) {
        if (state.skip) return;
        poseStack.pushPose();
        // Rotating about the block's center keeps a turned block inside its own cell.
        if (state.posed) poseStack.rotateAround(TURNS[state.facing.ordinal()], 0.5F, 0.5F, 0.5F);
        render(state, poseStack, buffer, camera);
        for (int i = 0; i < layers.size(); i++) {
            BlockRenderLayer<? super T, ? super S, ?> layer = layers.get(i);
            if (state.detail <= layer.detail()) submitLayer(layer, state, state.layers[i], poseStack, buffer, camera);
        }
        // The pose is popped before the outline, so the bounds draw in the unturned block space
        // they were built in.
        poseStack.popPose();
        if (state.showBounds) submitBounds(state, poseStack, buffer);
    }

    /**
     * Undoes the rotation {@link #submit} set for a posed state.
     *
     * @param state     the frame's state
     * @param poseStack the pose stack {@link #submit} put the block on
     */
    public static void unturn(BlockRenderState state, PoseStack poseStack) {
        if (state.posed) poseStack.mulPose(UNTURNS[state.facing.ordinal()]);
    }

    /**
     * Applies the turn {@link #submit} sets onto a matrix, for geometry built outside the pose stack.
     *
     * @param state  the frame's state
     * @param matrix the matrix to turn
     * @return the matrix, turned when the state is posed
     */
    public static Matrix4f turn(BlockRenderState state, Matrix4f matrix) {
        // Uses the same center pivot as submit, so matrix-built geometry lines up with pose-stack
        // geometry.
        if (state.posed) matrix.rotateAround(TURNS[state.facing.ordinal()], 0.5F, 0.5F, 0.5F);
        return matrix;
    }

    /**
     * Reads the camera of the current dispatch, falling back to the game renderer's main camera when
     * the dispatcher has none.
     *
     * @param context the dispatch context
     * @return the camera to render with
     */
    static Camera camera(BlockEntityRendererProvider.Context context) {
        Camera camera = context.getBlockEntityRenderDispatcher().camera;
        // The dispatcher's camera can be null. The main camera stands in for it then.
        return camera != null ? camera : Minecraft.getInstance().gameRenderer.getMainCamera();
    }

    private static <T extends BlockEntity, S extends BlockRenderState, L> void extractLayer(
            BlockRenderLayer<? super T, ? super S, L> layer, T blockEntity, S state, Object layerState, BlockRenderContext context
    ) {
        // The cast holds because each layer's state came from that same layer's newState, at the
        // same index.
        layer.extract(blockEntity, state, (L) layerState, context);
    }

    @SuppressWarnings("unchecked")
    private static <S extends BlockRenderState, L> void submitLayer(
            BlockRenderLayer<?, ? super S, L> layer, S state, Object layerState, PoseStack poseStack, MultiBufferSource buffer, Camera camera
    ) {
        layer.submit(state, (L) layerState, poseStack, buffer, camera);
    }

    /**
     * Reads the block's reach factor.
     *
     * @param blockEntity the block being extracted
     * @return {@code 1} without a reach function, else its value, at least {@code 0.001}
     */
    private double reachOf(T blockEntity) {
        // A zero or negative factor becomes 0.001, keeping a tiny positive range. For example, 64
        // × 0.001 = 0.064 blocks.
        return reach == null ? 1 : Math.max(0.001, reach.applyAsDouble(blockEntity));
    }

    /**
     * Builds a block's bounds into the renderer's reset scratch box.
     *
     * @param blockEntity the block being extracted
     * @return the scratch box, read immediately
     */
    private RenderBounds boundsOf(T blockEntity) {
        // Resets the single scratch box each call, so an earlier result is overwritten.
        RenderBounds box = this.box.reset();
        growBounds(blockEntity, box);
        return box;
    }

    /**
     * Grows a box with bounds.
     * <p>
     * By default the configured {@linkplain #bounds bounds}, and nothing when there are none.
     *
     * @param blockEntity the block being extracted
     * @param box         the box to grow
     */
    protected void growBounds(T blockEntity, RenderBounds box) {
        if (bounds != null) bounds.bounds(blockEntity, box);
    }

    /**
     * Reads the detail level the distance calls for.
     * <p>
     * Bands grow with the reach, so a scaled block steps detail over correspondingly longer distances.
     *
     * @param distanceSq the squared distance to the camera
     * @param reach      the apparent-size multiplier in effect
     * @return the first level whose band reaches, else one past the last band
     */
    private int detailAt(double distanceSq, double reach) {
        for (int i = 0; i < bands.length; i++) {
            // An unset level's NaN stays NaN after scaling and never matches.
            double band = bands[i] * reach;
            // Returns the first level whose scaled band covers the distance. For example, bands
            // [16, 32] with reach 2: at 20 blocks, 400 ≤ 32² = 1024, giving level 0.
            if (!Double.isNaN(band) && distanceSq <= band * band) return i;
        }
        // Past every band the level is one beyond the last. With no bands this is 0, so every
        // distance draws in full detail.
        return bands.length;
    }

    /**
     * Checks whether the crosshair targets the block.
     *
     * @param pos the block's position
     * @return {@code true} when the current hit result is a block hit at this position
     */
    private static boolean lookedAt(BlockPos pos) {
        // instanceof is false when there is no hit result, so a missing hit means not looked at.
        return Minecraft.getInstance().hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && hit.getBlockPos().equals(pos);
    }

    /**
     * Submits a wireframe for the extracted bounds, colored by detail level.
     * <p>
     * It is drawn when hitboxes are shown.
     *
     * @param state     the frame's state, holding the bounds
     * @param poseStack the render poseStack
     * @param buffer    the buffer source holding the frame's vertex consumers
     */
    private static void submitBounds(BlockRenderState state, PoseStack poseStack, MultiBufferSource buffer) {
        // Every level coarser than REDUCED, including ones past MINIMAL, shares the minimal color.
        int color = state.detail <= Detail.FULL ? BOUNDS_COLOR : state.detail == Detail.REDUCED ? REDUCED_BOUNDS_COLOR : MINIMAL_BOUNDS_COLOR;
        LevelRenderer.renderLineBox(
                poseStack, buffer.getBuffer(RenderType.lines()),
                state.minX, state.minY, state.minZ,
                state.maxX, state.maxY, state.maxZ,
                (color >> 16 & 0xFF) / 255F, (color >> 8 & 0xFF) / 255F, (color & 0xFF) / 255F, 1F
        );
    }
}
