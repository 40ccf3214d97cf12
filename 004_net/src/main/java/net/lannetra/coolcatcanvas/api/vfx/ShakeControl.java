/*
 * Sends screen-shake payloads from the server to clients. The area form filters the level's
 * players by squared distance to the origin, while the single-player form sends directly. Both
 * skip players whose client cannot receive the shake payload type.
 */
package net.lannetra.coolcatcanvas.api.vfx;

import net.lannetra.coolcatcanvas.internal.vfx.ShakePayload;
import net.lannetra.coolcatcore.api.network.Network;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Server-side screen shake.
 */
public final class ShakeControl {
    private ShakeControl() {}

    /**
     * Shakes every player within {@code radius} of {@code origin} by up to {@code degrees}.
     */
    public static void shake(class_3218 level, class_243 origin, float radius, float degrees, int ticks) {
        ShakePayload payload = new ShakePayload(origin, radius, degrees, ticks);

        // The float is widened before multiplying, so a radius of 8f gives a range of 64.0,
        // compared against squared distances without a square root.
        double rangeSqr = (double) radius * radius;
        for (class_3222 player : level.method_18456()) {
            if (player.method_5707(origin) <= rangeSqr && Network.canPlayerReceive(player, ShakePayload.TYPE))
                Network.sendToPlayer(player, payload);
        }
    }

    /**
     * Shakes a single player.
     */
    public static void shake(class_3222 player, float degrees, int ticks) {
        if (Network.canPlayerReceive(player, ShakePayload.TYPE))
            Network.sendToPlayer(player, new ShakePayload(class_243.field_1353, 0f, degrees, ticks));
    }
}
