// Stand-in for the game's ChunkMap (net.minecraft.server.level): tracks which players see which entity.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.lannetra.coolcatcore.internal.mixin.ChunkMapAccessor;
import net.lannetra.coolcatcore.internal.mixin.TrackedEntityAccessor;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap implements ChunkMapAccessor {
    /** Blocks within which a player sees an entity (the stand-in's view distance). */
    public static final double TRACKING_RANGE = 128.0;

    private final ServerLevel level;
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    @Override
    public Int2ObjectMap<?> coolcatlib$getEntityMap() {
        return entityMap;
    }

    void addEntity(Entity entity) {
        entityMap.put(entity.getId(), new TrackedEntity(entity));
        tick();
    }

    void removeEntity(Entity entity) {
        entityMap.remove(entity.getId());
    }

    /** Updates each entity's seen-by set: the other players of the level within tracking range. */
    public void tick() {
        // Each entity's range here is the fixed TRACKING_RANGE in blocks; the game gives each
        // entity type its own tracking range, capped by the view distance.
        for (TrackedEntity tracked : entityMap.values()) {
            tracked.seenBy.clear();
            for (ServerPlayer player : level.players()) {
                if (player != tracked.entity && player.connection != null
                        && player.position().distanceToSqr(tracked.entity.position()) <= TRACKING_RANGE * TRACKING_RANGE) {
                    tracked.seenBy.add(player.connection);
                }
            }
        }
    }

    /** The players whose view reaches the chunk: within tracking range of its centre, horizontally. */
    public List<ServerPlayer> getPlayers(ChunkPos chunk, boolean onlyOnEdge) {
        List<ServerPlayer> watching = new ArrayList<>();
        // The flag onlyOnEdge is ignored here; in the game it limits the result to players whose
        // view ends at this chunk.
        double centreX = chunk.x * 16 + 8, centreZ = chunk.z * 16 + 8;
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - centreX, dz = player.getZ() - centreZ;
            if (dx * dx + dz * dz <= TRACKING_RANGE * TRACKING_RANGE) {
                watching.add(player);
            }
        }
        return watching;
    }

    public class TrackedEntity implements TrackedEntityAccessor {
        final Entity entity;
        final Set<ServerPlayerConnection> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
        }

        @Override
        public Set<ServerPlayerConnection> coolcatlib$getSeenBy() {
            return seenBy;
        }
    }
}
