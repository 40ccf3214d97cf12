package net.lannetra.coolcatcanvas.api.client.blockentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToDoubleFunction;

import net.lannetra.coolcatcanvas.internal.client.blockentity.BlockRenderFrames;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5614;
import net.minecraft.class_761;
import net.minecraft.class_827;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A {@link class_827} built from a declared body: a view distance, optional
 * detail bands, bounds, reach and facing, plus {@link BlockRenderLayer layers}
 * drawn after {@link #render}.
 *
 * <h2>Detail</h2>
 * <p>Bands are declared with {@link #detail}, e.g. {@code detail(Detail.REDUCED,
 * 48).detail(Detail.MINIMAL, 128)}. Each distance is scaled by the owner's
 * {@link #reach}.</p>
 *
 * <h2>Frames</h2>
 * <p>Each frame the block entity is first extracted into a render state by
 * {@link #extract} and the layers, then drawn from that state alone by
 * {@link #render} and the layers.</p>
 */
public abstract class BlockRenderer<T extends class_2586, S extends BlockRenderState> implements class_827<T> {
    /**
     * Indexed by ordinal and filled once in the static block below. UNTURNS holds the inverse of
     * each turn.
     */
    private static final Quaternionf[] TURNS = new Quaternionf[class_2350.values().length];
    private static final Quaternionf[] UNTURNS = new Quaternionf[class_2350.values().length];

    private static final class_238 EVERYWHERE =
            new class_238(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    private static final int BOUNDS_COLOR = 0xFF_55_FF_FF;
    private static final int REDUCED_BOUNDS_COLOR = 0xFF_FF_FF_55;
    private static final int MINIMAL_BOUNDS_COLOR = 0xFF_FF_55_55;

    protected final class_5614.class_5615 context;
    private final BlockRenderContext extractContext;
    private final List<BlockRenderLayer<? super T, ? super S, ?>> layers = new ArrayList<>();
    private final RenderBounds box = new RenderBounds();

    @Nullable
    private S shared;

    private int viewDistance = 64;
    /**
     * The index is the detail level and the value the un-scaled distance. Gaps left by declaring a
     * higher level first hold NaN and never match.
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

    /** The frame the hook last ran for — see {@link #onFrame}. */
    private int lastFrame = Integer.MIN_VALUE;

    protected BlockRenderer(class_5614.class_5615 context) {
        this.context = context;
        this.extractContext = new BlockRenderContext(context);
    }

    // ======================================================================
    //  Declared body
    // ======================================================================

    /**
     * The distance past which the owner is not drawn at all, in un-scaled blocks
     * — the owner's {@link #reach} multiplies it.
     */
    public BlockRenderer<T, S> viewDistance(int blocks) {
        this.viewDistance = blocks;
        return this;
    }

    /**
     * Declare a band: within {@code blocks} of the camera, scaled by
     * {@link #reach}, the owner draws at {@code detail} unless a lower band
     * already covers it. Layers whose {@link BlockRenderLayer#detail()} is below
     * the frame's level are skipped.
     */
    public BlockRenderer<T, S> detail(int detail, double blocks) {
        if (detail < 0) {
            throw new IllegalArgumentException("Detail levels start at 0 (Detail.FULL)");
        }
        // Grows to detail + 1 and fills the skipped slots with NaN. For example, detail(REDUCED,
        // 48) on an empty renderer gives [NaN, 48]. The fill stops before the declared slot, which
        // is set just below.
        if (detail >= this.bands.length) {
            int from = this.bands.length;
            this.bands = Arrays.copyOf(this.bands, detail + 1);
            Arrays.fill(this.bands, from, detail, Double.NaN);
        }
        this.bands[detail] = blocks;

        return this;
    }

    /**
     * The local-space extent the body draws inside, used for frustum culling and
     * the debug bounds outline.
     *
     * <p>Declaring it also makes the renderer draw outside its own block by
     * default (see {@link #offScreen}).</p>
     */
    public BlockRenderer<T, S> bounds(BoundsFunction<? super T> bounds) {
        this.bounds = bounds;
        return this;
    }

    /**
     * The owner's reach scale. Multiplies the view distance and every
     * {@link #detail detail band}; values below {@code 0.001} are clamped.
     */
    public BlockRenderer<T, S> reach(ToDoubleFunction<? super T> reach) {
        this.reach = reach;
        return this;
    }

    /** The facing a posed body takes from the block state. */
    public BlockRenderer<T, S> facing(Facing facing) {
        this.facing = facing;
        return this;
    }

    /**
     * Reuse one render state per renderer rather than allocating one per call
     * (the default). Turn it off when a render state must outlive the next
     * extract.
     */
    public BlockRenderer<T, S> pooled(boolean pooled) {
        this.pooled = pooled;
        return this;
    }

    /** Fill {@link BlockRenderState#lookedAt} from the crosshair each frame. */
    public BlockRenderer<T, S> trackLookedAt() {
        this.trackLookedAt = true;

        return this;
    }

    /**
     * Override whether the renderer draws outside its own block. Without this,
     * it does so exactly when {@link #bounds(BoundsFunction)} is declared.
     */
    public BlockRenderer<T, S> offScreen(boolean offScreen) {
        this.offScreen = offScreen;
        return this;
    }

    /** Add a layer, drawn in the order declared. */
    public BlockRenderer<T, S> layer(BlockRenderLayer<? super T, ? super S, ?> layer) {
        this.layers.add(layer);

        return this;
    }

    // ======================================================================
    //  Hooks
    // ======================================================================

    /** Allocate a fresh render state; its layer states are filled in afterwards. */
    protected abstract S newState();

    /**
     * Copy whatever the body needs out of the block entity into the state,
     * which already carries the position, light, distance, detail and facing.
     * Called before the layers are extracted; {@link BlockRenderState#skip()}
     * here stops the frame.
     */
    protected abstract void extract(T blockEntity, S state, BlockRenderContext context);

    /**
     * Draw the body from the state, in the block's local space and already
     * turned to its facing. The layers draw after this.
     */
    protected abstract void render(S state, class_4587 poseStack, class_4597 buffers, class_4184 camera);

    /** Called at most once per frame, on the first extract this renderer does in that frame. */
    protected void onFrame() {
    }

    /**
     * The direction the owner is drawn against — {@link Facing#NONE} answers
     * {@code NORTH}. Otherwise the horizontal facing property is read, or the
     * full facing property (only horizontal values unless {@link Facing#ALL}).
     */
    protected class_2350 direction(T blockEntity) {
        if (this.facing == Facing.NONE) {
            return class_2350.field_11043;
        }

        class_2680 block = blockEntity.method_11010();
        // With ALL, the full facing property wins. Otherwise the horizontal property is tried
        // first.
        if (this.facing == Facing.ALL && block.method_28498(class_2741.field_12525)) {
            return block.method_11654(class_2741.field_12525);
        }
        if (block.method_28498(class_2741.field_12481)) {
            return block.method_11654(class_2741.field_12481);
        }
        // A horizontal body cannot show a vertical value of the full facing property, so that
        // value falls back to NORTH.
        if (block.method_28498(class_2741.field_12525)) {
            class_2350 direction = block.method_11654(class_2741.field_12525);
            return direction.method_10166().method_10179() ? direction : class_2350.field_11043;
        }

        return class_2350.field_11043;
    }

    // ======================================================================
    //  Frame contract
    // ======================================================================

    /** The state this renderer extracts into — shared and reused, unless unpooled. */
    public S createRenderState() {
        // Every extract overwrites the shared state. With pooling on, each extract must be
        // followed by its submit before the next entity is extracted.
        if (!this.pooled) {
            return createUnpooledState();
        }
        // Created lazily, so its layer slots match the layers added before the first frame. Later
        // additions are caught by the length check in extractRenderState.
        if (this.shared == null) {
            this.shared = createUnpooledState();
        }

        return this.shared;
    }

    /** A fresh state with fresh layer states, never shared. */
    public final S createUnpooledState() {
        S state = newState();
        state.layers = newLayerStates();

        return state;
    }

    private Object[] newLayerStates() {
        Object[] states = new Object[this.layers.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = this.layers.get(i).newState();
        }

        return states;
    }

    @Override
    public boolean method_33892(T blockEntity, class_243 cameraPosition) {
        class_2338 pos = blockEntity.method_11016();

        double dx = pos.method_10263() + 0.5 - cameraPosition.field_1352;
        double dy = pos.method_10264() + 0.5 - cameraPosition.field_1351;
        double dz = pos.method_10260() + 0.5 - cameraPosition.field_1350;
        // Example: viewDistance 64 with a reach of 2 culls at 128 blocks, measured from the block
        // centre.
        double far = this.viewDistance * reachOf(blockEntity);
        if ((dx * dx + dy * dy + dz * dz) >= far * far) {
            return false;
        }

        // Frustum-test the declared bounds, not just the one block.
        RenderBounds box = boundsOf(blockEntity);

        // The box is the renderer's single reusable instance. It is read here straight away,
        // before any later boundsOf call resets it.
        return BlockRenderFrames.inView(pos, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /** An unbounded box, so the owner is never culled by it. */
    public class_238 getRenderBoundingBox(T blockEntity) {
        return EVERYWHERE;
    }

    @Override
    public boolean method_3563(T blockEntity) {
        return this.offScreen != null ? this.offScreen : reachesOut();
    }

    /** Whether the owner draws outside its own block — true once bounds are declared. */
    protected boolean reachesOut() {
        return this.bounds != null;
    }

    @Override
    public int method_33893() {
        // Reports the un-scaled distance. Reach is applied only in the distance test above.
        return this.viewDistance;
    }

    @Override
    public void method_3569(T blockEntity, float partialTick, class_4587 poseStack, class_4597 buffers, int light, int overlay) {
        class_4184 camera = camera(this.context);

        S state = createRenderState();
        extractRenderState(blockEntity, state, partialTick, camera.method_19326());
        // Written after extraction. So extract and the layers see the level-derived light, while
        // drawing uses the values passed in here.
        state.lightCoords = light;
        state.overlayCoords = overlay;

        submit(state, poseStack, buffers, camera);
    }

    /**
     * Fill the state from the block entity: the shared fields first, then
     * {@link #extract}, then each layer within the frame's detail level.
     */
    public void extractRenderState(T blockEntity, S state, float partialTicks, class_243 cameraPosition) {
        class_1937 level = blockEntity.method_10997();
        class_2338 pos = blockEntity.method_11016();

        state.blockPos = pos;
        state.blockState = blockEntity.method_11010();
        state.blockEntityType = blockEntity.method_11017();
        // Without a level, a fixed light value is used.
        state.lightCoords = level != null ? class_761.method_23794(level, pos) : 15728880;
        state.overlayCoords = class_4608.field_21444;

        int frame = BlockRenderFrames.current();
        // Runs before distance and detail are resolved. A child renderer extracted through
        // ChildLayer fires its own hook from inside its owner's extract.
        if (frame != this.lastFrame) {
            this.lastFrame = frame;
            onFrame();
        }

        double dx = pos.method_10263() + 0.5 - cameraPosition.field_1352;
        double dy = pos.method_10264() + 0.5 - cameraPosition.field_1351;
        double dz = pos.method_10260() + 0.5 - cameraPosition.field_1350;
        double reach = reachOf(blockEntity);

        // Resolved here once rather than by each layer.
        state.distanceSq = dx * dx + dy * dy + dz * dz;
        state.reach = (float) reach;
        state.detail = detailAt(state.distanceSq, reach);

        state.partialTicks = partialTicks;
        state.gameTime = level != null ? level.method_8510() : 0L;
        state.time = state.gameTime + partialTicks;

        state.facing = direction(blockEntity);
        state.posed = this.facing != Facing.NONE;
        state.lookedAt = this.trackLookedAt && lookedAt(pos);
        // Reset because a pooled state still carries the previous entity's skip.
        state.skip = false;

        class_310 client = class_310.method_1551();
        // The bounds are resolved only while the outline is shown, which spares the BoundsFunction
        // call otherwise.
        state.showBounds = client.method_1561().method_3958();
        if (state.showBounds) {
            RenderBounds box = boundsOf(blockEntity);
            state.minX = box.minX;
            state.minY = box.minY;
            state.minZ = box.minZ;
            state.maxX = box.maxX;
            state.maxY = box.maxY;
            state.maxZ = box.maxZ;
        }

        // A state created before later layer() calls has too few slots. Replacing them drops those
        // layer states' contents, so every index again matches its layer.
        if (state.layers.length != this.layers.size()) {
            state.layers = newLayerStates();
        }

        // Refresh the shared context's per-frame fields before anything reads it.
        this.extractContext.set(cameraPosition, partialTicks, level);

        extract(blockEntity, state, this.extractContext);
        // A skip leaves the layer states holding the previous frame's data. submit checks skip
        // before reading them.
        if (state.skip) {
            return;
        }

        for (int i = 0; i < this.layers.size(); i++) {
            BlockRenderLayer<? super T, ? super S, ?> layer = this.layers.get(i);
            // The same test gates submit, so a layer is drawn only when it was extracted this
            // frame.
            if (state.detail <= layer.detail()) {
                extractLayer(layer, blockEntity, state, state.layers[i], this.extractContext);
            }
        }
    }

    /**
     * Draw from the extracted state. The matrix stack is balanced on return;
     * the debug bounds outline, if shown, is drawn unturned.
     */
    public void submit(S state, class_4587 poseStack, class_4597 buffers, class_4184 camera) {
        if (state.skip) {
            return;
        }

        // Pushed so the pop below removes the turn. render and each layer must leave the stack as
        // they found it.
        poseStack.method_22903();

        if (state.posed) {
            // Rotated about the block centre (0.5, 0.5, 0.5), so a turned body stays inside its
            // block.
            poseStack.method_49278(TURNS[state.facing.ordinal()], 0.5f, 0.5f, 0.5f);
        }

        render(state, poseStack, buffers, camera);

        for (int i = 0; i < this.layers.size(); i++) {
            BlockRenderLayer<? super T, ? super S, ?> layer = this.layers.get(i);
            if (state.detail <= layer.detail()) {
                submitLayer(layer, state, state.layers[i], poseStack, buffers, camera);
            }
        }

        poseStack.method_22909();

        if (state.showBounds) {
            submitBounds(state, poseStack, buffers);
        }
    }

    /**
     * Rotate {@code poseStack} by the inverse of {@code state}'s facing turn,
     * about the origin. Does nothing for an unposed state.
     */
    public static void unturn(BlockRenderState state, class_4587 poseStack) {
        if (state.posed) {
            // Turns about the origin, unlike submit's turn about the centre. The caller positions
            // the stack first.
            poseStack.method_22907(UNTURNS[state.facing.ordinal()]);
        }
    }

    /**
     * Rotate {@code matrix} by {@code state}'s facing about the block centre —
     * the same turn {@link #submit} applies. Does nothing for an unposed state.
     */
    public static Matrix4f turn(BlockRenderState state, Matrix4f matrix) {
        if (state.posed) {
            matrix.rotateAround(TURNS[state.facing.ordinal()], 0.5f, 0.5f, 0.5f);
        }

        return matrix;
    }

    static class_4184 camera(class_5614.class_5615 context) {
        class_4184 camera = context.method_32139().field_4344;

        // Falls back to the client's own camera when the context supplies none.
        return camera != null ? camera : class_310.method_1551().field_1773.method_19418();
    }

    // These capture each layer's own state type L, so its untyped slot can be cast to it.
    private static <T extends class_2586, S extends BlockRenderState, L> void extractLayer(
            BlockRenderLayer<? super T, ? super S, L> layer, T blockEntity, S state, Object layerState, BlockRenderContext context) {
        // Unchecked. The cast is correct only while slot i was made by layer i's newState, and the
        // length check in extractRenderState keeps the slots aligned.
        layer.extract(blockEntity, state, (L) layerState, context);
    }

    private static <S extends BlockRenderState, L> void submitLayer(
            BlockRenderLayer<?, ? super S, L> layer, S state, Object layerState, class_4587 poseStack, class_4597 buffers, class_4184 camera) {
        layer.submit(state, (L) layerState, poseStack, buffers, camera);
    }

    private double reachOf(T blockEntity) {
        // An absent reach counts as 1. Anything smaller than 0.001, including zero or negative
        // values, becomes 0.001.
        return this.reach == null ? 1.0D : Math.max(0.001D, this.reach.applyAsDouble(blockEntity));
    }

    private RenderBounds boundsOf(T blockEntity) {
        // Resets and returns the renderer's one shared box, so a second call overwrites the first
        // result. Copy the values out before calling again.
        RenderBounds box = this.box.reset();
        growBounds(blockEntity, box);

        return box;
    }

    /**
     * Grow the reset box to the body's local-space extent — by default through
     * the declared {@link #bounds}, if any.
     */
    protected void growBounds(T blockEntity, RenderBounds box) {
        if (this.bounds != null) {
            this.bounds.bounds(blockEntity, box);
        }
    }

    private int detailAt(double distanceSq, double reach) {
        for (int i = 0; i < this.bands.length; i++) {
            // NaN times reach stays NaN, so unset slots never match. Example with bands [NaN, 48,
            // 128] and reach 1: 30 blocks gives 1, 60 gives 2, and 200 gives 3, which is past
            // every band.
            double band = this.bands[i] * reach;
            if (!Double.isNaN(band) && distanceSq <= band * band) {
                return i;
            }
        }

        // Beyond every band, the level is one past the last index. A renderer with no bands
        // returns 0 here for every distance.
        return this.bands.length;
    }

    private static boolean lookedAt(class_2338 pos) {
        // Requires the crosshair target to be a class_3965 whose type matches and whose position
        // equals pos.
        return class_310.method_1551().field_1765 instanceof class_3965 hit
                && hit.method_17783() == class_239.class_240.field_1332
                && hit.method_17777().equals(pos);
    }

    private static void submitBounds(BlockRenderState state, class_4587 poseStack, class_4597 buffers) {
        // Any level past REDUCED, including levels above MINIMAL, takes the minimal colour.
        int color = state.detail <= Detail.FULL ? BOUNDS_COLOR :
                state.detail == Detail.REDUCED ? REDUCED_BOUNDS_COLOR : MINIMAL_BOUNDS_COLOR;

        // Alpha is ignored and the outline is drawn opaque. Example: 0xFF55FFFF gives r ≈ 0.333, g
        // = 1, b = 1.
        float r = (color >> 16 & 255) / 255.0F;
        float g = (color >> 8 & 255) / 255.0F;
        float b = (color & 255) / 255.0F;

        class_761.method_22980(poseStack, buffers.getBuffer(class_1921.method_23594()), state.minX, state.minY, state.minZ, state.maxX, state.maxY, state.maxZ, r, g, b, 1.0F);
    }

    static {
        // Up and down tip a quarter turn about X. Horizontal directions turn about Y by (180 −
        // method_10144) degrees, converted to radians.
        for (class_2350 direction : class_2350.values()) {
            Quaternionf turn = switch (direction) {
                case field_11036 -> new Quaternionf().rotationX(1.5707964F);
                case field_11033 -> new Quaternionf().rotationX(-1.5707964F);
                default -> new Quaternionf().rotationY((180f - direction.method_10144()) * 0.017453292F);
            };

            TURNS[direction.ordinal()] = turn;
            // For a unit quaternion the conjugate is its inverse, so each UNTURN exactly reverses
            // its TURN.
            UNTURNS[direction.ordinal()] = new Quaternionf(turn).conjugate();
        }
    }

    /** Grows the given box to the owner's local-space bounds. */
    @FunctionalInterface
    public interface BoundsFunction<T> {
        void bounds(T blockEntity, RenderBounds box);
    }
}
