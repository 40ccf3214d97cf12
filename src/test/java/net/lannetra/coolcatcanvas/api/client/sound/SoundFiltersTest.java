/*
 * Checks that sound filters change the level of a steady test tone heard through the sound engine.
 * Levels are compared as a ratio to the unfiltered level, so the tone's own loudness cancels out.
 * Named filters and provider filters multiply together, sounds in the UI source hear only
 * providers, and a filter set or cleared over ticks moves evenly from its current level. Filters
 * set here stay in force across calls, so each test clears what it set.
 */
package net.lannetra.coolcatcanvas.api.client.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.audio.Channel;

import net.lannetra.example.ExampleHost;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;

class SoundFiltersTest {
    @Test
    void providersMultiplyWithTheNamedFiltersButInterfaceSoundsOnlyHearProviders() {
        ExampleHost host = ExampleHost.start(null);
        Channel world = Listening.steady(host.minecraft, SoundEvents.PORTAL_AMBIENT, SoundSource.BLOCKS);
        // The level with no filter is the baseline for the ratios.
        float full = Listening.level(host.minecraft);
        ResourceLocation cave = ResourceLocation.fromNamespaceAndPath("vfx_test", "cave");
        SoundFilters.set(cave, SoundFilter.quieter(0.5F));
        SoundFilters.Registration half = SoundFilters.register(sound -> SoundFilter.quieter(0.5F));
        SoundFilters.Registration muffled = SoundFilters.register(
                sound -> sound.source() == SoundSource.BLOCKS ? SoundFilter.muffled(1F) : SoundFilter.NONE);
        // Provider results are fetched again after changes, so the new providers take effect here.
        SoundFilters.refresh();
        // The named half, the provider half and the muffling of block sounds, which costs this
        // tone a quarter, multiply to 0.1875.
        assertEquals(0.5F * 0.5F * 0.75F, Listening.level(host.minecraft) / full, 1e-3);

        half.remove();
        muffled.remove();
        world.stop();
        // The cave filter is still set, yet the UI tone comes out at full level, since both
        // providers are gone and named filters skip UI sounds.
        Channel ui = Listening.steady(host.minecraft, SoundEvents.END_PORTAL_SPAWN, SoundSource.UI);
        assertEquals(1F, Listening.level(host.minecraft) / full, 1e-3);
        ui.stop();
        // Clearing cave keeps it from changing the level in the next test.
        SoundFilters.clear(cave);
    }

    @Test
    void aClearedFilterFadesOutBeforeItIsGoneAndASetOneRetargetsFromWhereItIs() {
        ExampleHost host = ExampleHost.start(null);
        Channel channel = Listening.steady(host.minecraft, SoundEvents.PORTAL_AMBIENT, SoundSource.AMBIENT);
        float full = Listening.level(host.minecraft);
        ResourceLocation storm = ResourceLocation.fromNamespaceAndPath("vfx_test", "storm");
        // Over four ticks from 1 to 0.2, two ticks get halfway, to 0.6.
        SoundFilters.set(storm, SoundFilter.quieter(0.2F), 4);
        host.tick(2);
        assertEquals(0.6F, Listening.level(host.minecraft) / full, 1e-3);
        // Retargeted from 0.6, not from silence or from 0.2.
        SoundFilters.set(storm, SoundFilter.quieter(1F), 2);
        host.tick(1);
        assertEquals(0.8F, Listening.level(host.minecraft) / full, 1e-3);

        // With no duration the level goes to 0.4 at once.
        SoundFilters.set(storm, SoundFilter.quieter(0.4F));
        SoundFilters.clear(storm, 2);
        host.tick(1);
        // Halfway through the clear, from 0.4 to 1 gives 0.7, and the filter still counts as set
        // while it fades out.
        assertTrue(SoundFilters.isSet(storm));
        assertEquals(0.7F, Listening.level(host.minecraft) / full, 1e-3);
        host.tick(1);
        // After the full two ticks the filter is gone and the level is back to the baseline.
        assertFalse(SoundFilters.isSet(storm));
        assertEquals(1F, Listening.level(host.minecraft) / full, 1e-3);
        channel.stop();
    }
}
