/*
 * Converts between test-relative and world coordinates, measuring from the structure's origin
 * corner and rotating around that same corner. absolutePos and absoluteVec offset by the corner,
 * then apply the test rotation. relativePos and relativeVec undo this by rotating back with the
 * inverse rotation, then subtracting the corner, so both directions round-trip.
 */
package net.lannetra.coolcatcore.internal.gametest;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.StructureUtils;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

final class CornerGameTestHelper extends GameTestHelper {
    private final GameTestInfo info;

    CornerGameTestHelper(GameTestInfo testInfo) {
        super(testInfo);
        this.info = testInfo;
    }

    /**
     * Recomputed on every call from the structure block entity, so it follows that block's current
     * origin.
     */
    private BlockPos corner() {
        return StructureUtils.getStructureOrigin(info.getStructureBlockEntity());
    }

    @Override
    public BlockPos absolutePos(BlockPos pos) {
        // Example with corner (10,0,10) and CLOCKWISE_90: relative (1,0,0) offsets to (11,0,10),
        // which rotates around the corner to (10,0,11). relativePos rotates this back
        // counterclockwise to (11,0,10) and subtracts the corner to get (1,0,0).
        BlockPos corner = corner();
        return StructureTemplate.transform(corner.offset(pos), Mirror.NONE, info.getRotation(), corner);
    }

    @Override
    public BlockPos relativePos(BlockPos pos) {
        BlockPos corner = corner();
        return StructureTemplate.transform(pos, Mirror.NONE, inverse(info.getRotation()), corner).subtract(corner);
    }

    /**
     * NONE and CLOCKWISE_180 are their own inverses, so the default branch returns them unchanged.
     */
    private static Rotation inverse(Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> rotation;
        };
    }

    @Override
    public Vec3 absoluteVec(Vec3 relativeVec3) {
        BlockPos corner = corner();
        return StructureTemplate.transform(Vec3.atLowerCornerOf(corner).add(relativeVec3), Mirror.NONE, info.getRotation(), corner);
    }

    @Override
    public Vec3 relativeVec(Vec3 absoluteVec3) {
        BlockPos corner = corner();
        return StructureTemplate.transform(absoluteVec3, Mirror.NONE, inverse(info.getRotation()), corner).subtract(Vec3.atLowerCornerOf(corner));
    }
}
