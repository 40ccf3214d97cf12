package net.lannetra.coolcatcanvas.api.client.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToDoubleFunction;

import net.lannetra.coolcatcanvas.internal.client.blockentity.BlockRenderFrames;
import net.lannetra.coolcatcanvas.internal.client.blockentity.BlockStatePool;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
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
 * A block entity renderer made out of layers. Subclass this, implement
 * {@link #extract} and {@link #render} for the base pass, and add {@linkplain #layer layers}.
 *
 * <h2>Reach and distance.</h2>
 *
 * One number, <em>reach</em> (1 by default, set per renderer with {@link #reach}),
 * scales the distances the renderer measures: {@link #viewDistance} and the
 * {@linkplain #detail detail bands} are given in reach-lengths. Animation time
 * ({@link BlockRenderState#time}) is {@code getGameTime() + partialTicks}.
 * Per-frame work shared by every instance belongs in {@link #onFrame()}.
 *
 * <h2>Block orientation.</h2>
 *
 * {@link #facing(Facing)} opts the base pass and its layers into the block's
 * orientation: they are rotated about the block centre before {@link #render}
 * runs. {@link #unturn} and {@link #turn} express the same rotation for a
 * PoseStack or a matrix.
 *
 * <h2>Level of detail.</h2>
 *
 * {@link #detail(int, double)} sets, per level, the distance within which that
 * level applies; the first matching band wins, and past all bands the level is
 * the number of bands. A layer only extracts and draws while the state's level
 * is at or below its own {@link BlockRenderLayer#detail()}.
 */
public abstract class BlockRenderer<T extends BlockEntity, S extends BlockRenderState>
        implements BlockEntityRenderer<T, S> {

    // ===== block facing =============================================================================================

    /** Rotation per direction, applied about the block centre; the base pass faces north unrotated. */
    private static final Quaternionf[] TURNS = new Quaternionf[Direction.values().length];
    /** Conjugates of {@link #TURNS}, cached so {@link #unturn} stays allocation-free per frame. */
    private static final Quaternionf[] UNTURNS = new Quaternionf[Direction.values().length];
    /** Returned as the render bounding box so culling is left to {@link #shouldRender}. */
    private static final AABB EVERYWHERE = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    static {
        // Fills TURNS and UNTURNS by Direction ordinal. UP and DOWN tilt ±90° about X; horizontal
        // faces turn about Y by 180 - toYRot. North (yRot 180) gets 0°, so the base pass faces
        // north unrotated. South (0) gets 180°, and east (270) gets -90°.
        for (Direction direction : Direction.values()) {
            Quaternionf turn = switch (direction) {
                case UP -> new Quaternionf().rotationX((float) Math.PI / 2.0F);
                case DOWN -> new Quaternionf().rotationX(-(float) Math.PI / 2.0F);
                default -> new Quaternionf().rotationY((180.0F - direction.toYRot()) * (float) (Math.PI / 180.0));
            };
            TURNS[direction.ordinal()] = turn;
            // conjugate() changes the quaternion in place, so it works on a copy to leave the
            // TURNS entry intact. For these unit rotations the conjugate is the inverse.
            UNTURNS[direction.ordinal()] = new Quaternionf(turn).conjugate();
        }
    }

    /** Undoes the facing on a PoseStack, rotating about its current origin. */
    public static void unturn(BlockRenderState state, PoseStack pose) {
        // Pivots on the pose's current origin, not the 0.5 block centre that submit uses. Does
        // nothing when the renderer declares no facing.
        if (state.posed) pose.rotateAround(UNTURNS[state.facing.ordinal()], 0, 0, 0);
    }

    /** The same facing rotation as the base pass, applied to a Matrix4f about the block centre. */
    public static Matrix4f turn(BlockRenderState state, Matrix4f matrix) {
        // Changes the matrix passed in and returns that same instance.
        if (state.posed) matrix.rotateAround(TURNS[state.facing.ordinal()], 0.5F, 0.5F, 0.5F);
        return matrix;
    }

    // ===== construction ===========================================================================================

    protected final BlockEntityRendererProvider.Context context;
    /**
     * One context serves every extraction of this renderer; set() refreshes it before each extract
     * call.
     */
    private final BlockRenderContext extractContext;

    /**
     * The pool's supplier is createUnpooledState, so pooled states come with their layer states
     * already made.
     */
    private final BlockStatePool<S> pool = new BlockStatePool<>(this::createUnpooledState);
    private final List<BlockRenderLayer<? super T, ? super S, ?>> layers = new ArrayList<>();
    private final RenderBounds box = new RenderBounds();

    private int viewDistance = 64;
    /** Detail thresholds, reach-relative: each entry is the distance (in reach-lengths) within which that level applies. */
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
     * Starts at MIN_VALUE so the first extraction always counts as a new frame and runs onFrame.
     */
    private int lastFrame = Integer.MIN_VALUE;

    protected BlockRenderer(BlockEntityRendererProvider.Context context) {
        this.context = context;
        this.extractContext = new BlockRenderContext(context);
    }

    /** The farthest the renderer draws, in reach-lengths. Default 64. */
    public BlockRenderer<T, S> viewDistance(int blocks) {
        this.viewDistance = blocks;
        return this;
    }

    /** The distance, in reach-lengths, within which the given detail level applies. */
    public BlockRenderer<T, S> detail(int detail, double blocks) {
        if (detail < 0) throw new IllegalArgumentException("Detail levels start at 0 (Detail.FULL)");
        if (detail >= bands.length) {
            int from = bands.length;
            // copyOf pads new slots with 0.0, which would claim a level only at distance zero. The
            // fill below replaces that padding with NaN, except the slot being set. Example: on an
            // empty array, detail(2, 16) gives [NaN, NaN, 16].
            bands = Arrays.copyOf(bands, detail + 1);
            Arrays.fill(bands, from, detail, Double.NaN); // holes mean "never this level"
        }
        bands[detail] = blocks;
        return this;
    }

    /** The block-space bounds the base pass and its layers occupy: the culling volume, and the debug outline. */
    public BlockRenderer<T, S> bounds(BoundsFunction<? super T> bounds) {
        this.bounds = bounds;
        return this;
    }

    /** The renderer's reach: view distance and detail bands scale by it. Default 1. */
    public BlockRenderer<T, S> reach(ToDoubleFunction<? super T> reach) {
        this.reach = reach;
        return this;
    }

    /**
     * Opt the base pass into the block's orientation ({@link Facing}), rotated about the block centre. Blocks
     * without a usable facing property face north.
     */
    public BlockRenderer<T, S> facing(Facing facing) {
        this.facing = facing;
        return this;
    }

    /** Recycle render states through a pool (default on; off creates a fresh state each time). */
    public BlockRenderer<T, S> pooled(boolean pooled) {
        this.pooled = pooled;
        return this;
    }

    /**
     * Record whether the crosshair's block hit is this block into {@link BlockRenderState#lookedAt}.
     * Off by default.
     */
    public BlockRenderer<T, S> trackLookedAt() {
        this.trackLookedAt = true;
        return this;
    }

    /**
     * Whether to render when the block itself is off screen. Unset, this is on whenever a bounds function is set.
     */
    public BlockRenderer<T, S> offScreen(boolean offScreen) {
        this.offScreen = offScreen;
        return this;
    }

    /**
     * Layers extract and submit in the order added, and index i pairs a layer with
     * state.layers[i]. States made before a later add are rebuilt during extraction.
     */
    public BlockRenderer<T, S> layer(BlockRenderLayer<? super T, ? super S, ?> layer) {
        this.layers.add(layer);
        return this;
    }

    /** A fresh base state (the {@code <S>} subclass); layer state is created separately. */
    protected abstract S newState();

    /**
     * The base pass's extraction: copy whatever {@link #render} needs from the block entity into the state. Set
     * {@link BlockRenderState#skip} when nothing should draw.
     */
    protected abstract void extract(T blockEntity, S state, BlockRenderContext context);

    /** The base pass's drawing, from the extracted state. */
    protected abstract void render(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera);

    /** Runs once per frame, before the first instance of this renderer is extracted in that frame. */
    protected void onFrame() {
    }

    /**
     * The direction the {@link #facing} declaration resolves to for this block: {@code FACING} for
     * {@link Facing#ALL}, otherwise {@code HORIZONTAL_FACING}, falling back to {@code FACING}-if-horizontal, then north.
     */
    protected Direction direction(T blockEntity) {
        // With NONE the result is unused for rotation, since posed is false too.
        if (facing == Facing.NONE) return Direction.NORTH;
        BlockState block = blockEntity.getBlockState();
        // Only ALL lets UP or DOWN through. Every other mode resolves to a horizontal direction.
        if (facing == Facing.ALL && block.hasProperty(BlockStateProperties.FACING)) {
            return block.getValue(BlockStateProperties.FACING);
        }
        if (block.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return block.getValue(BlockStateProperties.HORIZONTAL_FACING);
        }
        if (block.hasProperty(BlockStateProperties.FACING)) {
            Direction face = block.getValue(BlockStateProperties.FACING);
            // A vertical FACING can't be honoured outside ALL, so it falls back to north.
            return face.getAxis().isHorizontal() ? face : Direction.NORTH;
        }
        return Direction.NORTH;
    }

    // ===== framework ====================================================================================

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public S createRenderState() {
        return pooled ? pool.take() : createUnpooledState();
    }

    /** A fresh, fully wired state (the {@code <S>} subclass plus one state per layer) - the pool's supplier. */
    public final S createUnpooledState() {
        S state = newState();
        state.layers = newLayerStates();
        return state;
    }

    private Object[] newLayerStates() {
        Object[] created = new Object[layers.size()];
        for (int i = 0; i < created.length; i++) created[i] = layers.get(i).newState();
        return created;
    }

    /**
     * Distance is measured from the block centre and compared squared. At exactly the far distance
     * the block is culled. Example: viewDistance 64 with reach 2 draws within 128 blocks. After
     * that, the frustum test uses the block-relative bounds.
     */
    public boolean shouldRender(T blockEntity, Vec3 camera) {
        BlockPos pos = blockEntity.getBlockPos();
        double dx = pos.getX() + 0.5 - camera.x;
        double dy = pos.getY() + 0.5 - camera.y;
        double dz = pos.getZ() + 0.5 - camera.z;
        double far = viewDistance * reachOf(blockEntity);
        if (dx * dx + dy * dy + dz * dz >= far * far) return false;
        RenderBounds bounds = boundsOf(blockEntity);
        return BlockRenderFrames.inView(pos, bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ);
    }

    /**
     * An unbounded box keeps the game's own box culling from ever rejecting the block, so
     * shouldRender decides alone.
     */
    public AABB getRenderBoundingBox(BlockEntity blockEntity) {
        // Culling is done in shouldRender instead.
        return EVERYWHERE;
    }

    public boolean shouldRenderOffScreen() {
        // An explicit setting wins. When unset, the answer follows whether a bounds function
        // exists.
        return offScreen != null ? offScreen : reachesOut();
    }

    /** True when a bounds function is set. */
    protected boolean reachesOut() {
        return bounds != null;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    @Override
    public void extractRenderState(T blockEntity, S state, float partialTicks, Vec3 camera,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderState.extractBase(blockEntity, state, breakProgress);

        // lastFrame is per renderer instance, so onFrame runs once per frame for each renderer,
        // including one used as a child.
        int frame = BlockRenderFrames.current();
        if (frame != lastFrame) {
            lastFrame = frame;
            onFrame();
        }

        BlockPos pos = blockEntity.getBlockPos();
        double dx = pos.getX() + 0.5 - camera.x;
        double dy = pos.getY() + 0.5 - camera.y;
        double dz = pos.getZ() + 0.5 - camera.z;
        double reach = reachOf(blockEntity);
        state.distanceSq = dx * dx + dy * dy + dz * dz;
        state.reach = (float) reach;
        // Detail is decided from squared distance and this instance's reach, before extract runs,
        // so extract can read it.
        state.detail = detailAt(state.distanceSq, reach);
        state.partialTicks = partialTicks;
        Level level = blockEntity.getLevel();
        // Without a level, time reduces to partialTicks alone.
        state.gameTime = level != null ? level.getGameTime() : 0L;
        state.time = state.gameTime + partialTicks;
        state.facing = direction(blockEntity);
        state.posed = facing != Facing.NONE;
        state.lookedAt = trackLookedAt && lookedAt(pos);
        // Reset on every extraction because pooled states carry the previous frame's values.
        state.skip = false;
        state.showBounds = Minecraft.getInstance().debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES);
        // Bounds are copied only while the hitbox debug entry is on; otherwise the min/max fields
        // keep stale values that submit never reads.
        if (state.showBounds) {
            RenderBounds bounds = boundsOf(blockEntity);
            state.minX = bounds.minX;
            state.minY = bounds.minY;
            state.minZ = bounds.minZ;
            state.maxX = bounds.maxX;
            state.maxY = bounds.maxY;
            state.maxZ = bounds.maxZ;
        }
        if (state.layers.length != layers.size()) state.layers = newLayerStates(); // layers added after this state was created
        // Set before the base extract so the base pass and every layer see this frame's camera,
        // partial ticks and level.
        extractContext.set(camera, partialTicks, level);
        extract(blockEntity, state, extractContext);
        // Skip drops the layers here, and submit drops the whole draw.
        if (state.skip) return;

        for (int i = 0; i < layers.size(); i++) {
            BlockRenderLayer<? super T, ? super S, ?> layer = layers.get(i);
            // Lower levels mean more detail. A layer at detail 2 runs at levels 0, 1 and 2 and
            // stops from 3 on.
            if (state.detail <= layer.detail()) extractLayer(layer, blockEntity, state, state.layers[i], extractContext);
        }
    }

    @Override
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.skip) return;
        pose.pushPose();
        // The rotation sits inside the push, so the base pass and all layers share it and it is
        // undone before the outline.
        if (state.posed) pose.rotateAround(TURNS[state.facing.ordinal()], 0.5F, 0.5F, 0.5F);
        render(state, pose, collector, camera);
        for (int i = 0; i < layers.size(); i++) {
            BlockRenderLayer<? super T, ? super S, ?> layer = layers.get(i);
            if (state.detail <= layer.detail()) submitLayer(layer, state, state.layers[i], pose, collector, camera);
        }
        pose.popPose();
        // The outline is drawn after popPose, so it isn't rotated by the facing.
        if (state.showBounds) submitBounds(state, pose, collector);
    }

    // Capture shim keeping the per-instance wildcard pairs cast-safe across the tree.
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity, S extends BlockRenderState, L> void extractLayer(
            BlockRenderLayer<? super T, ? super S, L> layer, T blockEntity, S state, Object stored, BlockRenderContext context) {
        // The cast holds because state.layers[i] was made by this same layer's newState; it
        // depends on layer and slot indices staying aligned.
        layer.extract(blockEntity, state, (L) stored, context);
    }

    @SuppressWarnings("unchecked")
    private static <S extends BlockRenderState, L> void submitLayer(
            BlockRenderLayer<?, ? super S, L> layer, S state, Object stored,
            PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        layer.submit(state, (L) stored, pose, collector, camera);
    }

    // ===== internals ======================================================================================

    private double reachOf(T blockEntity) {
        // Clamps zero or negative reach to 0.001 so view and band distances stay positive.
        return reach == null ? 1 : Math.max(1.0e-3, reach.applyAsDouble(blockEntity)); // keeps the reach positive
    }

    private RenderBounds boundsOf(T blockEntity) {
        // The returned box is overwritten by the next call, so read it before calling again.
        RenderBounds box = this.box.reset(); // one shared box, reset before each use
        growBounds(blockEntity, box);
        return box;
    }

    /** Fills the box in place. The default applies the {@link #bounds} function; override to add to it. */
    protected void growBounds(T blockEntity, RenderBounds box) {
        // Overrides may call this and then widen the box further.
        if (bounds != null) bounds.bounds(blockEntity, box);
    }

    /**
     * The first band that contains the distance wins. Example: bands [4, 16] with reach 2 give
     * level 0 within 8 blocks, 1 within 32, and 2 beyond.
     */
    private int detailAt(double distanceSq, double reach) {
        for (int level = 0; level < bands.length; level++) {
            double band = bands[level] * reach;
            if (!Double.isNaN(band) && distanceSq <= band * band) return level;
        }
        return bands.length;
    }

    private static boolean lookedAt(BlockPos pos) {
        // Misses also come as BlockHitResult with type MISS and a position, so the type check
        // keeps them from matching.
        return Minecraft.getInstance().hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && hit.getBlockPos().equals(pos);
    }

    /** The debug outline's aqua at full detail. */
    private static final int BOUNDS_COLOR = 0xFF55_FFFF;
    /** Reduced and minimal detail each get their own hue, so a level change shows. */
    private static final int REDUCED_BOUNDS_COLOR = 0xFFFF_FF55;
    private static final int MINIMAL_BOUNDS_COLOR = 0xFFFF_5555;

    private static void submitBounds(BlockRenderState state, PoseStack pose, SubmitNodeCollector collector) {
        // Levels 2 and above all share the minimal colour.
        int color = state.detail <= 0 ? BOUNDS_COLOR
                : state.detail == 1 ? REDUCED_BOUNDS_COLOR : MINIMAL_BOUNDS_COLOR;
        float x0 = state.minX, y0 = state.minY, z0 = state.minZ;
        float x1 = state.maxX, y1 = state.maxY, z1 = state.maxZ;
        // Draws the twelve box edges: four along X, four along Y and four along Z.
        collector.submitCustomGeometry(pose, RenderTypes.lines(), (mat, vertices) -> {
            line(vertices, mat, x0, y0, z0, x1, y0, z0, color);
            line(vertices, mat, x0, y0, z1, x1, y0, z1, color);
            line(vertices, mat, x0, y1, z0, x1, y1, z0, color);
            line(vertices, mat, x0, y1, z1, x1, y1, z1, color);
            line(vertices, mat, x0, y0, z0, x0, y1, z0, color);
            line(vertices, mat, x1, y0, z0, x1, y1, z0, color);
            line(vertices, mat, x0, y0, z1, x0, y1, z1, color);
            line(vertices, mat, x1, y0, z1, x1, y1, z1, color);
            line(vertices, mat, x0, y0, z0, x0, y0, z1, color);
            line(vertices, mat, x1, y0, z0, x1, y0, z1, color);
            line(vertices, mat, x0, y1, z0, x0, y1, z1, color);
            line(vertices, mat, x1, y1, z0, x1, y1, z1, color);
        });
    }

    private static void line(VertexConsumer vertices, PoseStack.Pose mat,
                             float x0, float y0, float z0, float x1, float y1, float z1, int color) {
        // The line render type takes the edge direction as its normal. A zero-length edge keeps a
        // zero normal rather than dividing by zero.
        float nx = x1 - x0, ny = y1 - y0, nz = z1 - z0;
        float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 0) {
            nx /= len;
            ny /= len;
            nz /= len;
        }
        vertices.addVertex(mat, x0, y0, z0).setColor(color).setNormal(mat, nx, ny, nz).setLineWidth(2.0F);
        vertices.addVertex(mat, x1, y1, z1).setColor(color).setNormal(mat, nx, ny, nz).setLineWidth(2.0F);
    }

    // ===== the rest ============================================================================================

    /** Writes the block's renderable bounds, block-relative, into the shared box. */
    @FunctionalInterface
    public interface BoundsFunction<T> {
        void bounds(T blockEntity, RenderBounds box);
    }
}
