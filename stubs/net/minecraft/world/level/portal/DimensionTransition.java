// Stand-in for the game's DimensionTransition (net.minecraft.world.level.portal): where an entity travels to.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public record DimensionTransition(ServerLevel newLevel, Vec3 pos) {
}
