/*
 * Applies a received sound filter payload through SoundFilters, either clearing the payload's id
 * or setting it to a filter built from the payload's gain, high-frequency gain, distortion and
 * reverb.
 */
package net.lannetra.coolcatcanvas.internal.client.sound;

import net.lannetra.coolcatcanvas.api.client.sound.SoundFilter;
import net.lannetra.coolcatcanvas.api.client.sound.SoundFilters;
import net.lannetra.coolcatcanvas.internal.sound.SoundFilterPayload;

public final class SoundFilterClientPackets {

    private SoundFilterClientPackets() {}

    public static void handle(SoundFilterPayload payload) {
        // Keeps the fade within 0 to 1200 ticks, so -5 becomes 0 and 5000 becomes 1200.
        int fade = Math.clamp(payload.fadeTicks(), 0, 1200);
        if (payload.clear()) {
            SoundFilters.clear(payload.id(), fade);
        } else {
            SoundFilters.set(payload.id(),
                    new SoundFilter(payload.gain(), payload.gainHF(), payload.distortion(), payload.reverb()), fade);
        }
    }
}
