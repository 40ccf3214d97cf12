/*
 * Checks boss bars styled on the server with CustomBossBars and drawn on the client by a renderer
 * registered for that style. recordingStyle registers a renderer that keeps each BossBarView it is
 * handed, and frame clears that record, renders, and returns the last view drawn or null. The
 * first test follows the view through a hit: the shown progress moves toward the new health, the
 * trail holds, the hurt flash fades. The second test follows a style through hiding, a late
 * renderer registration and the bar's removal, and each test removes all players in finally so the
 * client drops the bar.
 */
package net.lannetra.coolcatcanvas.internal.client.bossbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.api.bossbar.CustomBossBars;
import net.lannetra.coolcatcanvas.api.client.bossbar.BossBarRenderers;
import net.lannetra.coolcatcanvas.api.client.bossbar.BossBarView;
import net.lannetra.example.ExampleHost;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;

import org.junit.jupiter.api.Test;

class BossBarClientTest {
    /**
     * Views handed to the recording renderers; frame clears it before each render.
     */
    private final List<BossBarView> drawn = new ArrayList<>();

    /** A renderer that keeps what it is handed, registered under a fresh style. */
    private ResourceLocation recordingStyle(String name) {
        ResourceLocation style = ResourceLocation.fromNamespaceAndPath("bossbar_test", name);
        BossBarRenderers.register(style, (graphics, bar, y) -> {
            drawn.add(bar);
            return 20;
        });
        return style;
    }

    private BossBarView frame(ExampleHost host) {
        drawn.clear();
        host.frame();
        // Null when no styled bar drew this frame, as when the vanilla bar is drawn instead.
        return drawn.isEmpty() ? null : drawn.getLast();
    }

    private static ServerBossEvent bar(String name) {
        return new ServerBossEvent(Component.literal(name), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    }

    @Test
    void aHitHoldsTheTrailAtTheOldHealthFlashesAndThenDrains() {
        ExampleHost host = ExampleHost.start(null);
        ServerBossEvent bar = bar("Colossus");
        CustomBossBars.style(bar, recordingStyle("trail"));
        bar.addPlayer(host.serverPlayer);
        try {
            host.tick(1);
            BossBarView view = frame(host);
            // At full health the bar shows 1 and no hurt flash.
            assertEquals(1.0F, view.progress());
            assertEquals(0.0F, view.hurt());

            // One tick after the drop to 0.5, the shown progress is halfway at 0.75, the trail
            // holds at 1 and the hurt flash is 0.8.
            bar.setProgress(0.5F);
            host.tick(1);
            view = frame(host);
            assertEquals(0.75F, view.progress(), 1.0E-4F);
            assertEquals(1.0F, view.trail());
            assertEquals(0.8F, view.hurt(), 1.0E-4F);

            // The trail waits while the shown bar is still falling, then drains down to it.
            host.tick(12);
            assertEquals(1.0F, frame(host).trail());
            // After 60 more ticks the progress and the trail both rest at 0.5 and the flash has
            // gone.
            host.tick(60);
            view = frame(host);
            assertEquals(0.5F, view.progress(), 1.0E-3F);
            assertEquals(0.5F, view.trail(), 1.0E-3F);
            assertEquals(0.0F, view.hurt());
        } finally {
            bar.removeAllPlayers();
            host.tick(1);
        }
    }

    @Test
    void aStyleIsDrawnOnceItsRendererIsKnownReachesTheClientWhenShownAndGoesWithItsBar() {
        ExampleHost host = ExampleHost.start(null);
        ServerBossEvent bar = bar("Hidden Warden");
        bar.addPlayer(host.serverPlayer);
        // A client bar with the same id, used only to ask BossBarClient.custom whether that bar
        // draws with a custom style.
        LerpingBossEvent sameBar = new LerpingBossEvent(bar.getId(), bar.getName(), 1.0F, bar.getColor(), bar.getOverlay());
        try {
            // Styled while hidden: nothing is sent until the bar shows again.
            bar.setVisible(false);
            CustomBossBars.style(bar, ResourceLocation.fromNamespaceAndPath("bossbar_test", "late"));
            host.tick(1);
            // Styled while hidden, the bar has no entry in the client's boss overlay until it is
            // shown.
            assertFalse(host.minecraft.gui.getBossOverlay().events().containsKey(bar.getId()));
            bar.setVisible(true);
            host.tick(1);
            // No renderer for the style on this client: the vanilla bar.
            assertFalse(BossBarClient.custom(sameBar));
            assertEquals(null, frame(host));
            // The vanilla path draws the bar's name as text.
            assertTrue(host.minecraft.lastGui().texts().contains("Hidden Warden"));

            // Registering the renderer after the style arrived is enough for the bar to draw
            // through it.
            recordingStyle("late");
            assertTrue(BossBarClient.custom(sameBar));
            assertEquals("Hidden Warden", frame(host).name().getString());

            // Removing the player makes the client drop the styled bar, and custom turns false
            // again.
            bar.removePlayer(host.serverPlayer);
            host.tick(1);
            assertFalse(BossBarClient.custom(sameBar));
            assertEquals(null, frame(host));
        } finally {
            bar.removeAllPlayers();
            host.tick(1);
        }
    }
}
