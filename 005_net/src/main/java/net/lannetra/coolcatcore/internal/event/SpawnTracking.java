/*
 * Asks EntityEvents.SPAWN listeners at most once per mob whether it may spawn, and records the
 * answer on the entity through the Tracked interface. Entities are cast to Tracked, so every
 * entity passed in must implement it. An entity whose root vehicle was refused is refused as well,
 * so riders of a refused mount also fail.
 */
package net.lannetra.coolcatcore.internal.event;

import net.lannetra.coolcatcore.api.event.v2.common.EntityEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

public final class SpawnTracking {

    private SpawnTracking() {
    }

    public static boolean refuse(Entity entity, ServerLevelAccessor level) {
        // When the entity rides nothing, its root vehicle is the entity itself, so its own earlier
        // refusal is found here.
        if (((Tracked) entity.getRootVehicle()).coolcatlib$isSpawnRefused()) {
            return true;
        }
        var tracked = (Tracked) entity;
        // Non-mobs, mobs already asked and the absence of listeners all pass without asking.
        if (!(entity instanceof Mob mob) || tracked.coolcatlib$wasSpawnAsked() || !EntityEvents.SPAWN.hasListeners()) {
            return false;
        }
        // The mob is marked as asked before the event fires, so later calls skip the question
        // whatever the answer.
        tracked.coolcatlib$markSpawnAsked();
        // The spawn reason may be null if none was set.
        if (!EntityEvents.SPAWN.invoker().onSpawn(mob, level, tracked.coolcatlib$getSpawnReason()).isInterrupt()) {
            return false;
        }
        tracked.coolcatlib$refuseSpawn();
        // A refused rider is detached from its vehicle. The vehicle's own refusal flag is not set.
        if (entity.isPassenger()) {
            entity.removeVehicle();
        }
        return true;
    }

    public interface Tracked {

        void coolcatlib$setSpawnReason(MobSpawnType reason);

        @Nullable
        MobSpawnType coolcatlib$getSpawnReason();

        void coolcatlib$markSpawnAsked();

        boolean coolcatlib$wasSpawnAsked();

        void coolcatlib$refuseSpawn();

        boolean coolcatlib$isSpawnRefused();
    }
}
