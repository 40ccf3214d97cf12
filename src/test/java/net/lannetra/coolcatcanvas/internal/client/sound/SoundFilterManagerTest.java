/*
 * Checks that a reverb filter keeps sound audible after a channel stops. tail stops a channel,
 * renders 4096 samples of the mix and returns the loudest absolute sample in the later half.
 * Without a filter that value is near zero. With an echoing filter set through SoundFilters it
 * must pass 0.01. The filter is cleared in finally so it does not stay set after the test.
 */
package net.lannetra.coolcatcanvas.internal.client.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import com.mojang.blaze3d.audio.Channel;

import net.lannetra.coolcatcanvas.api.client.sound.Listening;
import net.lannetra.coolcatcanvas.api.client.sound.SoundFilter;
import net.lannetra.coolcatcanvas.api.client.sound.SoundFilters;
import net.lannetra.coolcatcanvas.internal.mixin.client.sound.SoundManagerAccessor;
import net.lannetra.example.ExampleHost;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;

class SoundFilterManagerTest {
    /** The loudest the mix still is a little after the channel stops: what the reverb send rings on with. */
    private static float tail(ExampleHost host, Channel channel) {
        channel.stop();
        float[] mix = ((SoundManagerAccessor) host.minecraft.getSoundManager()).coolcatlib$soundEngine().library().render(4096);
        float loudest = 0.0F;
        // The first 2048 samples are skipped, so only what still sounds well after the stop
        // counts. For example, a peak of 0.3 early and 0.02 later returns 0.02.
        for (float sample : Arrays.copyOfRange(mix, 2048, mix.length)) {
            loudest = Math.max(loudest, Math.abs(sample));
        }
        return loudest;
    }

    @Test
    void reverbIsSentToItsEffectSlotAndRingsOnAfterTheSoundStops() {
        ExampleHost host = ExampleHost.start(null);
        Channel dry = Listening.steady(host.minecraft, SoundEvents.PORTAL_AMBIENT, SoundSource.AMBIENT);
        Listening.level(host.minecraft);
        // The dry sound must leave no more than 1.0E-4 behind.
        assertEquals(0.0F, tail(host, dry), 1.0E-4F);

        ResourceLocation hall = ResourceLocation.fromNamespaceAndPath("sound_test", "hall");
        SoundFilters.set(hall, SoundFilter.echoing(1.0F));
        try {
            // Setting the echoing filter must switch the manager's reverb on.
            assertTrue(SoundFilterManager.reverb());
            Channel wet = Listening.steady(host.minecraft, SoundEvents.PORTAL_AMBIENT, SoundSource.AMBIENT);
            Listening.level(host.minecraft);
            assertTrue(tail(host, wet) > 0.01F);
        } finally {
            SoundFilters.clear(hall);
        }
    }
}
