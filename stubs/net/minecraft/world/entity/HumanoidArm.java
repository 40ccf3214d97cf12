// Stand-in for the game's HumanoidArm (net.minecraft.world.entity): a left or right arm.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT
}
