// Stand-in for the game's GameTestInfo (net.minecraft.gametest.framework): one run of a game test in a level: its
// structure block, its clock and its outcome.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.StructureBlockEntity;

public class GameTestInfo {
    private final TestFunction testFunction;
    private final Rotation rotation;
    private final StructureBlockEntity structureBlock;
    private int tickCount;
    private boolean done;
    private Throwable error;

    public GameTestInfo(TestFunction testFunction, Rotation rotation, ServerLevel level, BlockPos structureBlockPos) {
        this.testFunction = testFunction;
        this.rotation = rotation;
        // The structure block enters the level at construction here; the game places it only when
        // preparing the test structure.
        this.structureBlock = new StructureBlockEntity(structureBlockPos, ResourceLocation.parse(testFunction.structureName()));
        level.setBlockEntity(structureBlock);
    }

    public String getTestName() {
        return testFunction.testName();
    }

    public Rotation getRotation() {
        return rotation;
    }

    public StructureBlockEntity getStructureBlockEntity() {
        return structureBlock;
    }

    public BlockPos getStructureBlockPos() {
        return structureBlock.getBlockPos();
    }

    public boolean isDone() {
        return done;
    }

    public Throwable getError() {
        return error;
    }

    public boolean hasSucceeded() {
        return done && error == null;
    }

    public void succeed() {
        done = true;
    }

    public void fail(Throwable error) {
        if (!done) {
            this.error = error;
            done = true;
        }
    }

    /** One tick: the body runs once the setup ticks are over; a test still running at its last tick fails. */
    public void tick() {
        if (done) {
            return;
        }
        if (tickCount == testFunction.setupTicks()) {
            try {
                testFunction.run(new GameTestHelper(this));
            } catch (RuntimeException | AssertionError e) {
                fail(e);
            }
        }
        tickCount++;
        // Setup ticks count toward maxTicks here; the game adds them to the timeout.
        if (!done && tickCount >= testFunction.maxTicks()) {
            fail(new IllegalStateException("Didn't succeed or fail within " + testFunction.maxTicks() + " ticks"));
        }
    }
}
