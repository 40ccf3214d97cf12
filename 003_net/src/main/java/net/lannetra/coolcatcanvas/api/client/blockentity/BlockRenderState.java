package net.lannetra.coolcatcanvas.api.client.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Render state of one block entity instance. */
public class BlockRenderState {

    /**
     * One shared empty array, so an instance without layers allocates nothing.
     */
    private static final Object[] NO_LAYERS = new Object[0];

    public BlockPos blockPos = BlockPos.f_121853_;
    public BlockState blockState = Blocks.f_50016_.m_49966_();
    public BlockEntityType<?> blockEntityType = BlockEntityType.f_58918_;
    public int lightCoords;
    public int overlayCoords;
    public int detail;
    public double distanceSq;
    public float reach = 1.0f;
    public float partialTicks;
    public long gameTime;
    public double time;
    public Direction facing = Direction.NORTH;
    public boolean lookedAt;
    /**
     * Set only by skip() and never cleared in this class.
     */
    boolean skip;
    boolean posed;
    Object[] layers = NO_LAYERS;
    boolean showBounds;
    float minX, minY, minZ, maxX, maxY, maxZ;

    /** Draw nothing for this instance this frame. */
    public void skip() {
        this.skip = true;
    }

    public boolean skipped() {
        return skip;
    }

    /** Whether this instance's detail level is at most {@code detail}. */
    public boolean detailed(int detail) {
        // A lower detail value passes more checks; for example, detail 1 passes detailed(2) but
        // fails detailed(0).
        return this.detail <= detail;
    }

    /** {@link #time} wrapped into {@code period}. */
    public float time(float period) {
        // Java's % keeps the sign of time, so a negative time gives a negative result. A period of
        // 0 gives NaN. Time 25.5 with period 10 gives 5.5.
        return (float) (time % period);
    }
}
