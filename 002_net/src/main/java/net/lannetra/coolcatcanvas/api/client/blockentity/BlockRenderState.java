package net.lannetra.coolcatcanvas.api.client.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.Direction;

/**
 * Plain data handoff from an extract to its submit, shared by the {@link BlockRenderLayer}s of a family.
 * <p>
 * Base fields cover only what every family can use; family-specific extract results belong in the concrete
 * render state type.
 */
public class BlockRenderState extends BlockEntityRenderState {

    /**
     * One shared empty array, so states without layers allocate nothing. Nothing must write into
     * it.
     */
    private static final Object[] NO_LAYERS = new Object[0];

    /**
     * The resolved detail level.
     */
    public int detail;
    /**
     * Squared camera distance the level was resolved at.
     */
    public double distanceSq;
    /**
     * The draw radius multiplier.
     */
    public float reach = 1F;
    /**
     * The partial tick of this frame.
     */
    public float partialTicks;

    /**
     * The game time the extract ran at.
     */
    public long gameTime;
    /**
     * The animation clock for this frame.
     */
    public double time;
    /**
     * The block's facing.
     */
    public Direction facing = Direction.NORTH;
    /**
     * Whether the local player is looking at this block.
     */
    public boolean lookedAt;

    /**
     * {@code true} when the frame needs nothing (set by {@link #skip()}).
     */
    boolean skip;
    boolean posed;
    /**
     * Starts as the shared empty array rather than null, so code reading layers never needs a null
     * check.
     */
    Object[] layers = NO_LAYERS;
    /**
     * Whether this block shows its bounds.
     */
    boolean showBounds;
    /**
     * The bounds in block-local coordinates.
     */
    float minX, minY, minZ, maxX, maxY, maxZ;

    /**
     * Skip this frame entirely. Call this from an early exit at the top of an extract.
     */
    public void skip() {
        this.skip = true;
    }

    /**
     * {@code true} when the frame was skipped by {@link #skip()}.
     */
    public boolean skipped() {
        return this.skip;
    }

    /**
     * Whether the resolved level is at most {@code detail}.
     */
    public boolean detailed(final int detail) {
        // Lower numbers count as more detailed: detail 1 passes detailed(2), detail 3 fails it.
        return this.detail <= detail;
    }

    /**
     * The animation clock modulo {@code period}: a value that loops every {@code period} ticks.
     */
    public float time(final float period) {
        // With time 45.5 and period 20, the result is 5.5. Java's remainder keeps the sign, so a
        // negative clock gives a negative value, and period 0 gives NaN.
        return (float) (this.time % period);
    }
}
