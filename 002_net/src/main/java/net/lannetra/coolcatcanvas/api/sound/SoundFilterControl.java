/*
 * Builds sound filter packets for one player and sends them from the server, either setting gain,
 * high-frequency gain, distortion and reverb under an id, or clearing that id, with a fade length
 * in ticks.
 */
package net.lannetra.coolcatcanvas.api.sound;

import net.lannetra.coolcatcanvas.internal.sound.SoundFilterPayload;
import net.lannetra.coolcatcore.api.network.Network;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class SoundFilterControl {

    private SoundFilterControl() {
    }

    public static void set(ServerPlayer player, ResourceLocation id, float gain, float gainHF, float distortion, float reverb, int fadeTicks) {
        send(player, new SoundFilterPayload(id, false, gain, gainHF, distortion, reverb, fadeTicks));
    }

    public static void clear(ServerPlayer player, ResourceLocation id, int fadeTicks) {
        // Clearing sets the flag to true and fills the other fields with neutral values.
        send(player, new SoundFilterPayload(id, true, 1f, 1f, 0f, 0f, fadeTicks));
    }

    private static void send(ServerPlayer player, SoundFilterPayload payload) {
        // Players whose client cannot receive this payload type get nothing, and no error is
        // raised.
        if (Network.canPlayerReceive(player, SoundFilterPayload.TYPE)) {
            Network.sendToPlayer(player, payload);
        }
    }
}
