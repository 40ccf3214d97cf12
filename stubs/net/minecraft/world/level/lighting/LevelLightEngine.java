// Stand-in for the game's LevelLightEngine (net.minecraft.world.level.lighting): the stand-in world is lit everywhere.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
