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

/**
 * Cutscene packets and the server-side record of which cutscene each player is watching.
 */
public final class CutsceneNetwork {

    /// The watch on one player's open cutscene.
    private static final class Watch {

        /**
         * Cutscene id given to play; the client's progress and end reports must match it or they
         * are dropped.
         */
        final ResourceLocation id;
        /// Server ticks since the cutscene was started.
        int ticks;

        Watch(ResourceLocation id) {
            this.id = id;
        }

    }

    /**
     * Keyed by player UUID, so each player has at most one watch. An entry leaves on a matching
     * end report, on leave, or when play replaces it.
     */
    private static final Map<UUID, Watch> WATCHING = new HashMap<>();

    private CutsceneNetwork() {
    }

    public static void init() {
        Network.registerClientbound(CutscenePayload.TYPE, CutscenePayload.STREAM_CODEC,
                (payload, context) -> CutsceneManager.handle(payload));

        Network.registerServerbound(CutsceneEndedPayload.TYPE, CutsceneEndedPayload.STREAM_CODEC,
                ((payload, context) -> {
                    // Reports without a server player are ignored.
                    if (context.getPlayer() instanceof ServerPlayer player)
                        ended(player, payload.id(), payload.reason());
                }));

        Network.registerServerbound(CutsceneProgressPayload.TYPE, CutsceneProgressPayload.STREAM_CODEC,
                ((payload, context) -> {
                    if (context.getPlayer() instanceof ServerPlayer player)
                        progress(player, payload);
                }));

        // Leaving sends no end report from the client, so the watch is closed here with
        // LEFT_WORLD.
        PlayerEvents.LEAVE.register(player -> {
            Watch watch = WATCHING.remove(player.getUUID());
            if (watch != null)
                ServerCutsceneEvents.ENDED.invoker().onEnded(player, watch.id, CutsceneEndReason.LEFT_WORLD);
        });

        ServerTickEvents.END.register(CutsceneNetwork::tick);
    }

    /// Sends a cutscene and starts its watch. Returns `false` when the player cannot receive it, in which case
    /// nothing is sent or tracked.
    public static boolean play(ServerPlayer player, ResourceLocation id, CutscenePayload payload) {
        // Checked before anything else, so a player who cannot receive cutscenes never gets a
        // watch that no end report would close.
        if (!Network.canPlayerReceive(player, CutscenePayload.TYPE))
            return false;

        Network.sendToPlayer(player, payload);

        // A previous watch ends as REPLACED before STARTED fires for the new one, so listeners see
        // the old end before the new start.
        Watch old = WATCHING.put(player.getUUID(), new Watch(id));
        if (old != null)
            ServerCutsceneEvents.ENDED.invoker().onEnded(player, old.id, CutsceneEndReason.REPLACED);

        ServerCutsceneEvents.STARTED.invoker().onStarted(player, id);
        return true;
    }

    /// Asks the player's client to stop any playing cutscene, if it can receive cutscene packets.
    public static void stop(ServerPlayer player) {
        // Leaves WATCHING untouched; the watch closes when the client reports the end.
        if (Network.canPlayerReceive(player, CutscenePayload.TYPE))
            Network.sendToPlayer(player, CutscenePayload.stop());
    }

    /// The watched cutscene of a player, or `null` when nothing is open.
    public static @Nullable ResourceLocation watching(ServerPlayer player) {
        Watch watch = WATCHING.get(player.getUUID());
        return watch != null ? watch.id : null;
    }

    /**
     * Every watch counts ticks even with no TICK listeners, so the count is still right if one
     * registers later. The first tick after play reports 1.
     */
    private static void tick(MinecraftServer server) {
        if (WATCHING.isEmpty())
            return;

        // Iterates a copy since listeners may end cutscenes; a watch replaced meanwhile is skipped.
        for (Map.Entry<UUID, Watch> entry : List.copyOf(WATCHING.entrySet())) {
            Watch watch = entry.getValue();
            watch.ticks++;

            // Skip the player lookup when nobody listens for TICK.
            if (!ServerCutsceneEvents.TICK.hasListeners())
                continue;

            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // The player is null when the UUID has no online player. The identity check (==) also
            // skips a new watch for the same id.
            if (player != null && WATCHING.get(entry.getKey()) == watch)
                ServerCutsceneEvents.TICK.invoker().onTick(player, watch.id, watch.ticks);
        }
    }

    /// Forwards a marker or keyframe reached on the client, if it belongs to the watched cutscene.
    private static void progress(ServerPlayer player, CutsceneProgressPayload payload) {
        Watch watch = WATCHING.get(player.getUUID());
        // A late report from an earlier cutscene leaves the current watch alone.
        if (watch == null || !watch.id.equals(payload.id()))
            return;

        // A marker wins over a keyframe. A negative keyframe with no marker fires nothing.
        if (payload.marker().isPresent())
            ServerCutsceneEvents.MARKER.invoker().onMarker(player, watch.id, payload.marker().get());
        else if (payload.keyframe() >= 0)
            ServerCutsceneEvents.KEYFRAME.invoker().onKeyframe(player, watch.id, payload.keyframe());
    }

    /// Closes the watch when the client reports the watched cutscene ended. Replacement reports are ignored, as
    /// [#play] already fires those.
    private static void ended(ServerPlayer player, ResourceLocation id, CutsceneEndReason reason) {
        Watch watch = WATCHING.get(player.getUUID());
        // A stale report for an earlier id leaves the current watch open.
        if (reason == CutsceneEndReason.REPLACED || watch == null || !watch.id.equals(id))
            return;

        WATCHING.remove(player.getUUID());
        ServerCutsceneEvents.ENDED.invoker().onEnded(player, id, reason);
    }

}
