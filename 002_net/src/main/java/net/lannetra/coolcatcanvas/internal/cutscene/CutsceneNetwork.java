/*
 * Tracks which cutscene each player is watching on the server and turns client reports into
 * server-side cutscene events. play sends the payload and records a Watch, and the tick handler
 * counts ticks for every Watch. Serverbound progress and ended packets fire MARKER, KEYFRAME and
 * ENDED listeners only when their id matches the player's current Watch. An entry leaves the map
 * when the client reports an end or the player leaves, and play overwrites it.
 */
package net.lannetra.coolcatcanvas.internal.cutscene;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lannetra.coolcatcanvas.api.cutscene.CutsceneEndReason;
import net.lannetra.coolcatcanvas.api.event.v2.common.ServerCutsceneEvents;
import net.lannetra.coolcatcanvas.internal.client.cutscene.CutsceneManager;
import net.lannetra.coolcatcore.api.event.v2.common.PlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.common.ServerTickEvents;
import net.lannetra.coolcatcore.api.network.Network;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/** Server side of the cutscene lifecycle. One instance per player at most; starting a new one
 *  replaces - and explicitly ends - the previous. */
public final class CutsceneNetwork {
    /**
     * Keyed by player UUID and holding only the latest Watch per player, so any packet naming an
     * older id is treated as stale.
     */
    private static final Map<UUID, Watch> WATCHING = new HashMap<>();

    private CutsceneNetwork() {}

    public static void init() {
        Network.registerClientbound(CutscenePayload.TYPE, CutscenePayload.STREAM_CODEC,
                (value, context) -> CutsceneManager.handle(value));
        Network.registerServerbound(CutsceneEndedPayload.TYPE, CutsceneEndedPayload.STREAM_CODEC,
                (value, context) -> {
                    // Packets whose sender is not a ServerPlayer are dropped.
                    if (context.getPlayer() instanceof ServerPlayer player) {
                        ended(player, value.id(), value.reason());
                    }
                });
        Network.registerServerbound(CutsceneProgressPayload.TYPE, CutsceneProgressPayload.STREAM_CODEC,
                (value, context) -> {
                    if (context.getPlayer() instanceof ServerPlayer player) progress(player, value);
                });
        // Ending on disconnect keeps departed players out of the map and gives listeners a
        // LEFT_WORLD end.
        PlayerEvents.LEAVE.register(player -> {
            Watch watch = WATCHING.remove(player.getUUID());
            if (watch != null) {
                ServerCutsceneEvents.ENDED.invoker().onEnded(player, watch.id, CutsceneEndReason.LEFT_WORLD);
            }
        });
        ServerTickEvents.END.register(CutsceneNetwork::tick);
    }

    /** @return {@code false} without sending when the player's client cannot receive cutscene packets. */
    public static boolean play(ServerPlayer player, ResourceLocation id, CutscenePayload payload) {
        if (!Network.canPlayerReceive(player, CutscenePayload.TYPE)) return false;
        Network.sendToPlayer(player, payload);
        // Recording after the capability check means a refused client never gets a Watch; the old
        // one is ended with REPLACED before STARTED fires for the new id.
        Watch old = WATCHING.put(player.getUUID(), new Watch(id));
        if (old != null) {
            ServerCutsceneEvents.ENDED.invoker().onEnded(player, old.id, CutsceneEndReason.REPLACED);
        }
        ServerCutsceneEvents.STARTED.invoker().onStarted(player, id);
        return true;
    }

    /**
     * Leaves WATCHING untouched; the entry is cleared only once the client answers with an ended
     * packet.
     */
    public static void stop(ServerPlayer player) {
        if (Network.canPlayerReceive(player, CutscenePayload.TYPE)) {
            Network.sendToPlayer(player, CutscenePayload.stop());
        }
    }

    public static @Nullable ResourceLocation watching(ServerPlayer player) {
        Watch watch = WATCHING.get(player.getUUID());
        return watch != null ? watch.id : null;
    }

    private static void tick(MinecraftServer server) {
        if (WATCHING.isEmpty()) return;
        // Iterates a copy because a TICK listener calling play changes WATCHING mid-loop.
        for (Map.Entry<UUID, Watch> entry : List.copyOf(WATCHING.entrySet())) {
            Watch watch = entry.getValue();
            watch.ticks++;
            // Listener dispatch resolves the player only when something listens.
            if (!ServerCutsceneEvents.TICK.hasListeners()) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // The identity check skips a Watch that an earlier listener in this pass replaced,
            // e.g. a play for the same player that swapped in a new Watch with ticks 0.
            if (player != null && WATCHING.get(entry.getKey()) == watch) {
                ServerCutsceneEvents.TICK.invoker().onTick(player, watch.id, watch.ticks);
            }
        }
    }

    private static void progress(ServerPlayer player, CutsceneProgressPayload payload) {
        Watch watch = WATCHING.get(player.getUUID());
        if (watch == null || !watch.id.equals(payload.id())) return;
        if (payload.marker().isPresent()) {
            ServerCutsceneEvents.MARKER.invoker().onMarker(player, watch.id, payload.marker().get());
        } else if (payload.keyframe() >= 0) {
            ServerCutsceneEvents.KEYFRAME.invoker().onKeyframe(player, watch.id, payload.keyframe());
        }
    }

    private static void ended(ServerPlayer player, ResourceLocation id, CutsceneEndReason reason) {
        Watch watch = WATCHING.get(player.getUUID());
        // REPLACED reports are ignored because play already fired that end; an id mismatch means
        // the client ended a cutscene the server has since replaced.
        if (reason == CutsceneEndReason.REPLACED || watch == null || !watch.id.equals(id)) return;
        WATCHING.remove(player.getUUID());
        ServerCutsceneEvents.ENDED.invoker().onEnded(player, id, reason);
    }

    private static final class Watch {
        final ResourceLocation id;
        int ticks;

        Watch(ResourceLocation id) {
            this.id = id;
        }
    }
}
