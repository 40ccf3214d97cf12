/*
 * Declares a mob-spawn event whose combined invoker asks listeners in order and returns INTERRUPT
 * from the first one that refuses, skipping the rest.
 */
package net.lannetra.coolcatcore.api.event.v2.common;

import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.lannetra.coolcatcore.api.event.v2.core.EventResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

/**
 * Events related to entities.
 */
public final class EntityEvents {

    /** Fired when a mob is about to spawn; can refuse the spawn. */
    public static final EventInvoker<Spawn> SPAWN =
            EventInvoker.create(Spawn.class, listeners -> (mob, level, reason) -> {
                // A refusing listener stops the loop at once, so later listeners are not asked
                // about this spawn.
                for (Spawn listener : listeners) {
                    EventResult result = listener.onSpawn(mob, level, reason);
                    if (result.isInterrupt()) return result;
                }
                // No listeners, or only passing ones, give PASS, which lets the spawn go on.
                return EventResult.PASS;
            });

    private EntityEvents() {}

    /** @see #SPAWN */
    @FunctionalInterface
    public interface Spawn {
        /**
         * The spawn reason may be null, so listeners must handle a missing reason.
         */
        EventResult onSpawn(Mob mob, ServerLevelAccessor level, @Nullable MobSpawnType reason);
    }
}
