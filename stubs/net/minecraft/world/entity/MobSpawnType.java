// Stand-in for the game's MobSpawnType (net.minecraft.world.entity): why a mob spawned.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL,
    CHUNK_GENERATION,
    SPAWNER,
    BREEDING,
    COMMAND,
    SPAWN_EGG,
    EVENT
}
