package net.lannetra.coolcatcanvas.api.sound;

import net.lannetra.coolcatcanvas.internal.sound.SoundFilterPayload;
import net.lannetra.coolcatcore.api.network.Network;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * <b>Per-player sound filters sent over the network.</b> Sets or clears a filter (gain, high-frequency
 * gain, distortion, reverb) on one sound id for one player, faded over a number of ticks. Nothing is
 * sent to players whose client cannot receive the payload.
 *
 * <pre>
 * // Muffle the treble of a sound over four seconds.
 * SoundFilterControl.set(listener, soundId, 1.0f, 0.2f, 0.0f, 0.0f, 80);
 * // Return it to normal over one second.
 * SoundFilterControl.clear(listener, soundId, 20);
 * </pre>
 */
public final class SoundFilterControl {

    private SoundFilterControl() {}

    /**
     * Apply a filter on the player's {@code soundId} channel, fading to it over {@code fadeTicks}.
     *
     * @param player     the listener
     * @param soundId    the sound's id
     * @param gain       linear gain ({@code 1} is unchanged)
     * @param gainHf     high-frequency gain ({@code 1} is unchanged, lower muffles treble)
     * @param distortion distortion amount ({@code 0} is none)
     * @param reverb     reverb amount ({@code 0} is none)
     * @param fadeTicks  time to ramp to the target, in ticks
     */
    public static void set(ServerPlayer player, ResourceLocation soundId,
                           float gain, float gainHf, float distortion, float reverb, int fadeTicks) {
        // The false flag marks this as a set rather than a clear.
        send(player, new SoundFilterPayload(soundId, false, gain, gainHf, distortion, reverb, fadeTicks));
    }

    /**
     * Clear the filter on the player's {@code soundId} channel, fading back to the neutral values
     * over {@code fadeTicks}.
     */
    public static void clear(ServerPlayer player, ResourceLocation soundId, int fadeTicks) {
        // The clear flag is sent with the neutral values that set treats as unchanged, so the fade
        // has a defined target.
        send(player, new SoundFilterPayload(soundId, true, 1f, 1f, 0f, 0f, fadeTicks));
    }

    private static void send(ServerPlayer player, SoundFilterPayload payload) {
        // Players whose client lacks the payload type are skipped silently, and neither public
        // method reports whether anything was sent.
        if (Network.canPlayerReceive(player, SoundFilterPayload.TYPE))
            Network.sendToPlayer(player, payload);
    }
}
