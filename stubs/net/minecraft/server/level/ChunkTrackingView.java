// Stand-in for the game's ChunkTrackingView (net.minecraft.server.level): the chunks a player is sent.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;

public record ChunkTrackingView(List<ChunkPos> chunks) {
    public void forEach(Consumer<ChunkPos> action) {
        chunks.forEach(action);
    }
}
