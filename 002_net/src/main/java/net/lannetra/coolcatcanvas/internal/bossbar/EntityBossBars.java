/*
 * Holds the entity boss bars that are currently running and ticks each one at the end of every
 * server tick.
 */
package net.lannetra.coolcatcanvas.internal.bossbar;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.api.bossbar.EntityBossBar;
import net.lannetra.coolcatcore.api.event.v2.common.ServerLifecycleEvents;
import net.lannetra.coolcatcore.api.event.v2.common.ServerTickEvents;

public final class EntityBossBars {
    private static final List<EntityBossBar> RUNNING = new ArrayList<>();

    private EntityBossBars() {
    }

    public static void init() {
        // A bar stays listed only while its tick returns true; the list is static, so clearing it
        // on stop keeps old bars out of a later server.
        ServerTickEvents.END.register(server -> RUNNING.removeIf(bar -> !bar.tick()));
        ServerLifecycleEvents.STOPPED.register(server -> RUNNING.clear());
    }

    public static void add(final EntityBossBar bar) {
        RUNNING.add(bar);
    }
}
