/*
 * Keeps one static server reference that updateServerState sets or clears with null, and that both
 * getters read, so they return null until a server is passed in.
 */
package net.lannetra.coolcatcore.api.hooks;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public class ServerLifecycleHooks {

    @Nullable
    private static MinecraftServer currentServer;

    public static void updateServerState(@Nullable MinecraftServer server) {
        currentServer = server;
    }

    @Nullable
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static boolean isServerAvailable() {
        // Stays true until updateServerState is next called with null.
        return currentServer != null;
    }
}
