package net.lannetra.coolcatcanvas.api.vfx;

import net.lannetra.coolcatcanvas.internal.vfx.VfxPayload;
import net.lannetra.coolcatcore.api.network.Network;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Server-side VFX triggering.
 */
public final class VfxControl {
    public static final double DEFAULT_RANGE = 64.0;

    private VfxControl() {}

    /**
     * Plays an effect for every player within a default 64-block sphere of the position or target.
     */
    public static void play(class_3218 level, class_2960 effect, VfxParams params) {
        play(level, effect, params, DEFAULT_RANGE);
    }

    /**
     * Plays an effect for every player within {@code range} blocks of the position or target.
     */
    public static void play(class_3218 level, class_2960 effect, VfxParams params, double range) {
        VfxPayload payload = new VfxPayload(effect, params);

        // Squared to match the squared distance check; 64 blocks gives 4096.
        double rangeSqr = range * range;
        for (class_3222 player : level.method_18456()) {
            // A player within range of either the position or the target gets the effect. For a
            // beam, being near one end is enough.
            if ((player.method_5707(params.position()) <= rangeSqr
                    || player.method_5707(params.target()) <= rangeSqr)
                    && Network.canPlayerReceive(player, VfxPayload.TYPE)
            ) Network.sendToPlayer(player, payload);
        }
    }

    /**
     * Plays an effect for a single player.
     */
    public static void play(class_3222 player, class_2960 effect, VfxParams params) {
        // No range check; the player always receives the effect if its client can.
        if (Network.canPlayerReceive(player, VfxPayload.TYPE))
            Network.sendToPlayer(player, new VfxPayload(effect, params));
    }
}
