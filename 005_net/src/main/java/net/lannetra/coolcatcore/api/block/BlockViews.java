package net.lannetra.coolcatcore.api.block;

import java.util.Collection;

import net.lannetra.coolcatcore.internal.block.BlockViewRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/** Registration and invalidation of block views. */
public final class BlockViews {

    /**
     * Static entry points only; no instances.
     */
    private BlockViews() {
    }

    /** Registers {@code view} under {@code id}. */
    public static void register(ResourceLocation id, BlockView view) {
        BlockViewRegistry.register(id, view);
    }

    /** Refreshes {@code player}'s transformed blocks. */
    public static void refresh(ServerPlayer player) {
        // A null chunk collection means no chunk restriction, covering all of the player's
        // transformed blocks.
        BlockViewRegistry.refresh(player, null);
    }

    /** Refreshes {@code player}'s transformed blocks only within {@code chunks}. */
    public static void refresh(ServerPlayer player, Collection<ChunkPos> chunks) {
        BlockViewRegistry.refresh(player, chunks);
    }

    /** Refreshes the transformed blocks of every player on {@code server}. */
    public static void refreshAll(MinecraftServer server) {
        // Covers only the players in the list at this moment. A player who joins afterwards is not
        // refreshed by this call.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            BlockViewRegistry.refresh(player, null);
        }
    }
}
