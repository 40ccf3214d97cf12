package net.lannetra.coolcatcanvas.api.vfx;

import java.util.UUID;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.lannetra.coolcatcanvas.internal.vfx.RiftPayload;
import net.lannetra.coolcatcore.api.network.Network;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Server-side rift management. */
public final class RiftControl {
    public static final class_2960 DEFAULT = CoolCatCanvas.rl("rift");
    public static final double DEFAULT_RANGE = 96.0;

    private RiftControl() {}

    /**
     * Opens a rift at {@code position} for nearby players.
     *
     * @return the rift's id — pass to {@link #close} to dismiss it.
     */
    public static UUID open(class_3218 level, class_2960 spec, class_243 position) {
        return open(level, spec, position, -1);
    }

    /**
     * Opens a rift with an open duration of {@code openTicks} ticks.
     */
    public static UUID open(class_3218 level, class_2960 spec, class_243 position, int openTicks) {
        UUID id = UUID.randomUUID();
        // A duration below -1 is clamped to -1, the value the overload without a duration sends.
        RiftPayload payload = new RiftPayload(true, id, spec, position, Math.max(-1, openTicks));

        for (class_3222 player : level.method_18456()) {
            // Compares squared distances, so 96 blocks becomes 9216. Only players this close
            // receive the open.
            if (player.method_5707(position) <= DEFAULT_RANGE * DEFAULT_RANGE && Network.canPlayerReceive(player, RiftPayload.TYPE))
                Network.sendToPlayer(player, payload);
        }

        // Nothing is kept on the server; this id is the only handle for close.
        return id;
    }

    /**
     * Closes a previously opened rift for every player in the dimension.
     */
    public static void close(class_3218 level, UUID rift) {
        // Close has no range check, so a player who got the open still gets the close after moving
        // away. Spec and position carry no rift data here.
        RiftPayload payload = new RiftPayload(false, rift, DEFAULT, class_243.field_1353, -1);

        for (class_3222 player : level.method_18456()) {
            if (Network.canPlayerReceive(player, RiftPayload.TYPE))
                Network.sendToPlayer(player, payload);
        }
    }
}
