/*
 * Checks that a sound filter set on the server for a player reaches the client and fades the level
 * of a sound already playing, then that clearing it brings the level back. Levels are compared
 * with full, the unfiltered level read before the filter is set.
 */
package net.lannetra.coolcatcanvas.api.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.audio.Channel;

import net.lannetra.coolcatcanvas.api.client.sound.Listening;
import net.lannetra.example.ExampleHost;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;

class SoundFilterControlTest {
    @Test
    void aFilterSetFromTheServerFadesInOnPlayingChannelsAndClearsAgain() {
        ExampleHost host = ExampleHost.start(null);
        Channel channel = Listening.steady(host.minecraft, SoundEvents.PORTAL_AMBIENT, SoundSource.AMBIENT);
        float full = Listening.level(host.minecraft);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("vfx_test", "underwater");

        // The expected levels follow a linear fade from 1 to 0.5 over 4 ticks: after 2 ticks 1 -
        // 0.5 × 2/4 = 0.75, after 4 ticks 0.5.
        SoundFilterControl.set(host.serverPlayer, id, 0.5F, 0.2F, 0F, 0F, 4);
        host.tick(2);
        // Delivered at the start of the first tick, which ends with the first of its four fade ticks: half way after two.
        assertEquals(0.75F, Listening.level(host.minecraft) / full, 1e-3);
        host.tick(2);
        assertEquals(0.5F, Listening.level(host.minecraft) / full, 1e-3);

        // Cleared with a fade of 0, the level is back to full after one tick.
        SoundFilterControl.clear(host.serverPlayer, id, 0);
        host.tick(1);
        assertEquals(1F, Listening.level(host.minecraft) / full, 1e-3);
        // The channel is stopped here so the sound does not go on playing after the test.
        channel.stop();
    }
}
