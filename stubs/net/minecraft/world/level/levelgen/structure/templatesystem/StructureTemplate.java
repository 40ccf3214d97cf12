// Stand-in for the game's StructureTemplate (net.minecraft.world.level.levelgen.structure.templatesystem): only the
// placement transform: a mirror, then quarter turns clockwise (seen from above) about the pivot's column.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public class StructureTemplate {
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int z = pos.getZ();
        if (mirror == Mirror.LEFT_RIGHT) z = -z;
        if (mirror == Mirror.FRONT_BACK) x = -x;
        int dx = x - pivot.getX();
        int dz = z - pivot.getZ();
        for (int i = 0; i < rotation.ordinal(); i++) {
            int turned = -dz;
            dz = dx;
            dx = turned;
        }
        return new BlockPos(pivot.getX() + dx, pos.getY(), pivot.getZ() + dz);
    }

    public static Vec3 transform(Vec3 pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = pos.x;
        double z = pos.z;
        if (mirror == Mirror.LEFT_RIGHT) z = 1.0 - z;
        if (mirror == Mirror.FRONT_BACK) x = 1.0 - x;
        double dx = x - pivot.getX();
        double dz = z - pivot.getZ();
        // The game's turns add one on each axis whose sign flips (x gains 1 for a clockwise
        // quarter turn); these turns leave it out.
        for (int i = 0; i < rotation.ordinal(); i++) {
            double turned = -dz;
            dz = dx;
            dx = turned;
        }
        return new Vec3(pivot.getX() + dx, pos.y, pivot.getZ() + dz);
    }
}
