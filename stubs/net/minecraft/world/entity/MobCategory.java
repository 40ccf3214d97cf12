// Stand-in for the game's MobCategory (net.minecraft.world.entity): the spawning group of an entity type.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER
}
