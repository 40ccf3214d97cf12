/*
 * Adds three spawn-tracking fields to every entity through SpawnTracking.Tracked. They hold the
 * spawn type recorded at FinalizeSpawn, whether a spawn check was already asked, and whether the
 * spawn was refused. The methods are plain accessors, and the two flags only ever change from
 * false to true.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.lannetra.coolcatcore.internal.event.SpawnTracking;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Entity.class)
public abstract class EntitySpawnTrackingMixin implements SpawnTracking.Tracked {
    @Unique
    private @Nullable MobSpawnType coolcatlib$spawnReason;

    @Unique
    private boolean coolcatlib$spawnAsked;

    @Unique
    private boolean coolcatlib$spawnRefused;

    @Override
    public void coolcatlib$setSpawnReason(MobSpawnType reason) {
        this.coolcatlib$spawnReason = reason;
    }

    @Override
    public @Nullable MobSpawnType coolcatlib$getSpawnReason() {
        return this.coolcatlib$spawnReason;
    }

    @Override
    public void coolcatlib$markSpawnAsked() {
        this.coolcatlib$spawnAsked = true;
    }

    @Override
    public boolean coolcatlib$wasSpawnAsked() {
        return this.coolcatlib$spawnAsked;
    }

    @Override
    public void coolcatlib$refuseSpawn() {
        this.coolcatlib$spawnRefused = true;
    }

    @Override
    public boolean coolcatlib$isSpawnRefused() {
        return this.coolcatlib$spawnRefused;
    }
}
