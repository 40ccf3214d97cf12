// Stand-in for the game's GameTestHelper (net.minecraft.gametest.framework): what a game test body works with; block
// positions are relative to the test's structure block.
package net.minecraft.gametest.framework;

import net.lannetra.coolcatcore.internal.mixin.GameTestHelperAccessor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper implements GameTestHelperAccessor {
    private final GameTestInfo testInfo;

    public GameTestHelper(GameTestInfo testInfo) {
        this.testInfo = testInfo;
    }

    @Override
    public GameTestInfo coolcatlib$testInfo() {
        return testInfo;
    }

    public BlockPos absolutePos(BlockPos pos) {
        BlockPos origin = testInfo.getStructureBlockPos();
        return StructureTemplate.transform(origin.offset(pos), Mirror.NONE, testInfo.getRotation(), origin);
    }

    public BlockPos relativePos(BlockPos pos) {
        BlockPos origin = testInfo.getStructureBlockPos();
        return StructureTemplate.transform(pos, Mirror.NONE, testInfo.getRotation().getRotated(net.minecraft.world.level.block.Rotation.CLOCKWISE_180), origin)
                .subtract(origin);
    }

    public Vec3 absoluteVec(Vec3 relativeVec3) {
        BlockPos origin = testInfo.getStructureBlockPos();
        return StructureTemplate.transform(Vec3.atLowerCornerOf(origin).add(relativeVec3), Mirror.NONE, testInfo.getRotation(), origin);
    }

    public Vec3 relativeVec(Vec3 absoluteVec3) {
        BlockPos origin = testInfo.getStructureBlockPos();
        return StructureTemplate.transform(absoluteVec3.subtract(Vec3.atLowerCornerOf(origin)), Mirror.NONE, testInfo.getRotation(), origin);
    }

    public void succeed() {
        testInfo.succeed();
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }
}
