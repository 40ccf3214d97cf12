package net.lannetra.coolcatcanvas.api.vfx;

import net.lannetra.coolcatcanvas.internal.vfx.VfxPayload;
import net.lannetra.coolcatcore.api.network.Network;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side helpers that send effect payloads; one payload instance is shared by all recipients.
 */
public final class VfxControl {
    /** Range used when none is given. */
    public static final double DEFAULT_RANGE = 64.0;

    private VfxControl() {
    }

    /** Plays {@code effect} for every player within range of its position. */
    public static void play(final ServerLevel level, final ResourceLocation effect, final VfxParams params) {
        play(level, effect, params, DEFAULT_RANGE);
    }

    /** Plays {@code effect} for every player within {@code range} of its position. */
    public static void play(final ServerLevel level, final ResourceLocation effect, final VfxParams params,
                            final double range) {
        final VfxPayload payload = new VfxPayload(effect, params);
        // With DEFAULT_RANGE 64 this is 4096.
        final double rangeSqr = range * range;
        for (final ServerPlayer player : level.m_6907_()) {
            // Either endpoint in range is enough.
            if (player.m_20238_(params.position()) <= rangeSqr
                || player.m_20238_(params.target()) <= rangeSqr) {
                // Range is checked first; players outside both ranges are never sent anything.
                if (Network.canPlayerReceive(player, VfxPayload.TYPE)) {
                    Network.sendToPlayer(player, payload);
                }
            }
        }
    }

    /** Plays {@code effect} for one player only. */
    public static void play(final ServerPlayer player, final ResourceLocation effect, final VfxParams params) {
        // No range check here: the player gets the effect wherever they are.
        if (Network.canPlayerReceive(player, VfxPayload.TYPE)) {
            Network.sendToPlayer(player, new VfxPayload(effect, params));
        }
    }
}
