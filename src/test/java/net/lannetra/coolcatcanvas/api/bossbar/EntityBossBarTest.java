/*
 * Checks who an entity boss bar is shown to: only players within its range, only while its
 * `showWhen` condition holds, and no one after `hide`. The finally block discards the boss and
 * ticks once, whether or not an assertion fails.
 */
package net.lannetra.coolcatcanvas.api.bossbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lannetra.example.ExampleHost;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.EnderMan;

import org.junit.jupiter.api.Test;

class EntityBossBarTest {
    @Test
    void onlyPlayersInRangeSeeTheBarWhileItsConditionHoldsAndAHiddenBarStaysHidden() {
        ExampleHost host = ExampleHost.start(null);
        EnderMan boss = new EnderMan(new EntityType<>("enderman"), host.server.overworld());
        // With range 8, moving the boss from z 10 to z 4 takes it from out of reach of the host's
        // player to within it.
        boss.setPos(0, 0, 10);
        host.server.overworld().addFreshEntity(boss);
        EntityBossBar bar = EntityBossBar.of(boss).range(8).showWhen(entity -> entity.getHealth() > 2F).show();
        List<ServerPlayer> seeing = List.of(host.serverPlayer);
        try {
            host.tick(1);
            assertTrue(bar.event().getPlayers().isEmpty());
            boss.setPos(0, 0, 4);
            host.tick(1);
            assertEquals(seeing, List.copyOf(bar.event().getPlayers()));
            assertTrue(host.minecraft.gui.getBossOverlay().events().containsKey(bar.event().getId()));

            // The condition is strictly greater than 2, so health of exactly 2 hides the bar, and
            // 20 shows it again.
            boss.setHealth(2F);
            host.tick(1);
            assertTrue(bar.event().getPlayers().isEmpty());
            boss.setHealth(20F);
            host.tick(1);
            assertEquals(seeing, List.copyOf(bar.event().getPlayers()));

            // After `hide`, the server has no players for the bar and the client's overlay no
            // longer holds its id.
            bar.hide();
            host.tick(2);
            assertTrue(bar.event().getPlayers().isEmpty());
            assertFalse(host.minecraft.gui.getBossOverlay().events().containsKey(bar.event().getId()));
        } finally {
            boss.discard();
            host.tick(1);
        }
    }
}
