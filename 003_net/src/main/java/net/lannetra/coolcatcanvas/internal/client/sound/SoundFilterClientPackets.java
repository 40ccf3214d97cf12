/*
 * Turns a received sound-filter payload into one SoundFilters call: it either clears the filter
 * under the payload's id or sets one built from the payload's four levels.
 */
package net.lannetra.coolcatcanvas.internal.client.sound;

import net.lannetra.coolcatcanvas.api.client.sound.SoundFilter;
import net.lannetra.coolcatcanvas.api.client.sound.SoundFilters;
import net.lannetra.coolcatcanvas.internal.sound.SoundFilterPayload;
import net.minecraft.util.Mth;

/**
 * Applies a received sound-filter payload on the client, clamping the fade to 0..1200 ticks.
 */
public final class SoundFilterClientPackets {
    private SoundFilterClientPackets() {
    }

    public static void handle(SoundFilterPayload payload) {
        // Out-of-range fades are pinned rather than rejected, for example -5 becomes 0 and 5000
        // becomes 1200.
        final var ticks = Mth.clamp(payload.fadeTicks(), 0, 1200);
        if (payload.clear()) {
            SoundFilters.clear(payload.id(), ticks);
        } else {
            SoundFilters.set(payload.id(), new SoundFilter(payload.gain(), payload.gainHF(), payload.distortion(), payload.reverb()), ticks);
        }
    }
}
