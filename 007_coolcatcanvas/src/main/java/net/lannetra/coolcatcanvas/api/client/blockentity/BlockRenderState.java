package net.lannetra.coolcatcanvas.api.client.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The data a {@link BlockRenderer block renderer} carries from extract to submit.
 *
 * <p>A pooled state is reused across blocks, so a render reads what it needs from it within the
 * extraction it was filled in.
 *
 */
public class BlockRenderState {
    /**
     * One shared empty array means a state not built by the renderer starts with no layer states.
     * Extraction replaces it when the layer count differs.
     */
    private static final Object[] NO_LAYERS = new Object[0];

    /**
     * The block's position.
     */
    public BlockPos blockPos = BlockPos.ZERO;
    /**
     * The block's state.
     */
    public BlockState blockState = Blocks.AIR.defaultBlockState();
    /**
     * The block entity's type
     */
    public BlockEntityType<?> blockEntityType = BlockEntityType.CHEST;
    /**
     * The packed light coordinates
     */
    public int lightCoords;
    /**
     * The packed overlay coordinates
     */
    public int overlayCoords;
    /**
     * The detail level in effect this extraction
     */
    public int detail;
    /**
     * The squared distance to the camera
     */
    public double distanceSq;
    /**
     * The apparent-size multiplier this extraction
     */
    public float reach = 1;
    /**
     * The partial tick between the previous and current, interpolating motion since the last tick.
     */
    public float partialTicks;
    /**
     * The level's game time, or {@code 0} without a level.
     */
    public long gameTime;
    /**
     * The animation time, whole game ticks plus {@link #partialTicks}.
     */
    public double time;
    /**
     * The way the block currently faces, meaningful when posed
     */
    public Direction facing = Direction.NORTH;
    /**
     * Whether the looking player targets the block
     */
    public boolean lookedAt;
    /**
     * Whether the frame skips the submit.
     */
    boolean skip;
    /**
     * Whether the block renders oriented rather than upright
     */
    boolean posed;
    /**
     * The per-layer sub-states indexed by layer, their types fixed by the layer's position
     */
    Object[] layers = NO_LAYERS;
    /**
     * Whether the bounding box should be drawn
     */
    boolean showBounds;
    /**
     * The box corners
     */
    float minX, minY, minZ, maxX, maxY, maxZ;

    /**
     * Skips this frame's submit.
     */
    public void skip() {
        // The flag is cleared at the start of every extraction, so skipping lasts only for the
        // frame it was set in.
        this.skip = true;
    }

    /**
     * Checks whether this frame skips the submit.
     *
     * @return {@code true} if this frame skips the submit
     */
    public boolean skipped() {
        return skip;
    }

    /**
     * Checks whether this is within a detail level.
     *
     * @param level the coarsest level that counts
     * @return {@code true} if the extraction was no coarser than {@code level}
     */
    public boolean detailed(int level) {
        // Lower numbers are finer. For example, detailed(1) holds at levels 0 and 1 but not at 2.
        return detail <= level;
    }

    /**
     * Wraps the animation time to a period.
     *
     * @param period the period in ticks
     * @return the time within a period
     */
    public float time(float period) {
        // The result keeps the sign of time, and time is non-negative whenever the game time is.
        // For example, time 250.5 with period 100 gives 50.5. A zero period yields NaN.
        return (float) (time % period);
    }
}
