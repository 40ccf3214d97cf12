/*
 * Checks that a boss bar styled on the server is drawn on the client from the style's texture
 * sheet, with its name and progress, and that clearing the style, the players or the entity takes
 * the sheet pieces away. The static block registers the style once, before any test runs. Each
 * test starts a host, ticks it, and then renders a frame through `blits` to read back what the HUD
 * drew.
 */
package net.lannetra.coolcatcanvas.api.bossbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lannetra.coolcatcanvas.api.client.bossbar.BossBarRenderers;
import net.lannetra.coolcatcanvas.api.client.bossbar.TexturedBossBar;
import net.lannetra.example.ExampleHost;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.EnderMan;

import org.junit.jupiter.api.Test;

class CustomBossBarsTest {
    private static final ResourceLocation STYLE = ResourceLocation.fromNamespaceAndPath("vfx_test", "bone");
    private static final ResourceLocation SHEET = ResourceLocation.fromNamespaceAndPath("vfx_test", "textures/gui/bone_bar.png");

    static {
        // The frame piece is 200 wide and the track 182, so a full bar gives the widths 200 and
        // 182, and a half-full one gives 200 and 91.
        BossBarRenderers.register(STYLE, TexturedBossBar.builder(SHEET, 256, 32).frame(0, 0, 200, 12).track(9, 3, 182, 6)
                .fill(0, 12).onHit(false, false).build());
    }

    /** The widths of the sheet's pieces the HUD drew this frame, in order: the frame, then the fill. */
    private static List<Integer> blits(ExampleHost host) {
        // Rendering a frame first makes `lastGui` hold this frame's draws. Filtering on `SHEET`
        // keeps only this style's pieces, and each width is `x1 - x0`.
        host.frame();
        return host.minecraft.lastGui().drawn().stream().filter(BlitRenderState.class::isInstance)
                .map(BlitRenderState.class::cast).filter(blit -> blit.texture().equals(SHEET))
                .map(blit -> blit.x1() - blit.x0()).toList();
    }

    @Test
    void aBarStyledOnTheServerIsDrawnByItsRendererWithItsNameAndProgress() {
        ExampleHost host = ExampleHost.start(null);
        ServerBossEvent bar = new ServerBossEvent(Component.literal("The Bone King"), BossEvent.BossBarColor.RED,
                BossEvent.BossBarOverlay.PROGRESS);
        bar.setProgress(0.5F);
        CustomBossBars.style(bar, STYLE);
        bar.addPlayer(host.serverPlayer);
        host.tick(1);
        // Progress 0.5 fills half of the 182-wide track: 182 × 0.5 = 91.
        assertEquals(List.of(200, 91), blits(host));
        assertTrue(host.minecraft.lastGui().texts().contains("The Bone King"));

        // With the style cleared, the bar is still shown with its name, but nothing is drawn from
        // the sheet.
        CustomBossBars.style(bar, null);
        host.tick(1);
        assertTrue(blits(host).isEmpty());
        assertTrue(host.minecraft.lastGui().texts().contains("The Bone King"));
        bar.removeAllPlayers();
        host.tick(1);
        host.frame();
        // Once the bar has no players and a tick has passed, a fresh frame no longer shows its
        // name.
        assertTrue(!host.minecraft.lastGui().texts().contains("The Bone King"));
    }

    @Test
    void anEntityBarFollowsItsEntitysHealthAndGoesWithIt() {
        ExampleHost host = ExampleHost.start(null);
        EnderMan boss = new EnderMan(new EntityType<>("enderman"), host.server.overworld());
        host.server.overworld().addFreshEntity(boss);
        EntityBossBar bar = EntityBossBar.of(boss).style(STYLE).range(16).show();
        host.tick(2);
        assertEquals(List.of(200, 182), blits(host));

        boss.setHealth(5F);
        host.tick(6);
        assertEquals(0.25F, bar.event().getProgress());
        // Health 5 gives progress 0.25, so the fill is 182 × 0.25 = 45.5, which `Math.round` turns
        // into 46.
        assertEquals(List.of(200, Math.round(182 * 0.25F)), blits(host));

        // Discarding the boss empties the bar's player list, and the client then draws none of its
        // pieces.
        boss.discard();
        host.tick(2);
        assertTrue(bar.event().getPlayers().isEmpty());
        assertTrue(blits(host).isEmpty());
    }
}
