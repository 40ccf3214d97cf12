package net.lannetra.coolcatcanvas.api.vfx;

import net.lannetra.coolcatcanvas.internal.vfx.VfxPayload;
import net.lannetra.coolcatcore.api.network.Network;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Playing a visual effect on clients that can receive it.
 */
public final class VfxControl {
    /**
     * How far from either end of an effect players are sent it by default.
     */
    public static final double DEFAULT_RANGE = 64;

    private VfxControl() {
    }

    /**
     * Plays {@code effect} between {@code params}' two points, for every player within
     * {@link #DEFAULT_RANGE} of either end of it.
     */
    public static void play(final ServerLevel level, final ResourceLocation effect, final VfxParams params) {
        play(level, effect, params, DEFAULT_RANGE);
    }

    /**
     * Plays {@code effect} as {@link #play(ServerLevel, ResourceLocation, VfxParams)}, carrying to
     * {@code range} blocks instead of the default.
     */
    public static void play(final ServerLevel level, final ResourceLocation effect, final VfxParams params, final double range) {
        VfxPayload payload = new VfxPayload(effect, params);
        // Squared once for all players; the default 64 gives 4096.
        double rangeSqr = range * range;

        for (ServerPlayer player : level.players()) {
            // A player near either end gets the effect, so a long effect reaches players at both
            // ends even when its middle is out of range. A player near both ends is still sent it
            // once.
            if ((player.distanceToSqr(params.position()) <= rangeSqr || player.distanceToSqr(params.target()) <= rangeSqr)
                && Network.canPlayerReceive(player, VfxPayload.TYPE)) {
                Network.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Plays {@code effect} for a single {@code player} only.
     */
    public static void play(final ServerPlayer player, final ResourceLocation effect, final VfxParams params) {
        // No range check: the player gets it wherever they stand.
        if (Network.canPlayerReceive(player, VfxPayload.TYPE)) {
            Network.sendToPlayer(player, new VfxPayload(effect, params));
        }
    }
}
