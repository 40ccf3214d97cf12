package net.lannetra.coolcatcanvas.api.cutscene;

import java.util.Optional;

import net.lannetra.coolcatcanvas.internal.cutscene.CutsceneNetwork;
import net.lannetra.coolcatcanvas.internal.cutscene.CutscenePayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server-side control over a player's cutscene.
 */
public final class CutsceneControl {

    /**
     * Only static entry points, so there are no instances.
     */
    private CutsceneControl() {
    }

    /** Plays a cutscene in place. */
    public static boolean play(ServerPlayer player, ResourceLocation cutscene) {
        // No authored cutscene and no origin are sent, so the client resolves the id itself, and
        // the yaw is unused.
        return CutsceneNetwork.play(player, cutscene, new CutscenePayload(Optional.of(cutscene), Optional.empty(), Optional.empty(), 0));
    }

    /**
     * Plays an authored cutscene under the given {@code id}.
     *
     * <p>Refuses anything {@link Cutscene#isPortable()} rejects.
     */
    public static boolean play(ServerPlayer player, ResourceLocation id, Cutscene cutscene) {
        // Checked before anything is sent, so a rejected cutscene never reaches the network.
        requirePortable(cutscene);
        return CutsceneNetwork.play(player, id, new CutscenePayload(Optional.of(id), Optional.of(cutscene), Optional.empty(), 0));
    }

    /** Plays a cutscene anchored to a point in the world, with a yaw. */
    public static boolean playAt(ServerPlayer player, ResourceLocation cutscene, Vec3 origin, float yaw) {
        // The origin and yaw travel with the payload, so the client places the cutscene there.
        return CutsceneNetwork.play(player, cutscene, new CutscenePayload(Optional.of(cutscene), Optional.empty(), Optional.of(origin), yaw));
    }

    /**
     * Plays an authored cutscene anchored to a point in the world.
     *
     * <p>Refuses anything {@link Cutscene#isPortable()} rejects.
     */
    public static boolean playAt(ServerPlayer player, ResourceLocation id, Cutscene cutscene, Vec3 origin, float yaw) {
        requirePortable(cutscene);
        return CutsceneNetwork.play(player, id, new CutscenePayload(Optional.of(id), Optional.of(cutscene), Optional.of(origin), yaw));
    }

    private static void requirePortable(Cutscene cutscene) {
        if (!cutscene.isPortable()) {
            throw new IllegalArgumentException("This cutscene uses an easing without a name; name it with Easings.register on both sides");
        }
    }

    /** Stops whatever cutscene is running on the player. */
    public static void stop(ServerPlayer player) {
        CutsceneNetwork.stop(player);
    }

    /** What this player is currently being shown, or null. */
    public static @Nullable ResourceLocation watching(ServerPlayer player) {
        return CutsceneNetwork.watching(player);
    }
}
