// Stand-in for the game's Rotation (net.minecraft.world.level.block): quarter turns about the vertical axis, clockwise.
package net.minecraft.world.level.block;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    /** This rotation followed by {@code rotation}. */
    public Rotation getRotated(Rotation rotation) {
        return values()[(ordinal() + rotation.ordinal()) % 4];
    }
}
