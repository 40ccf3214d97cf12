// Stand-in for the game's ServerLevel (net.minecraft.server.level): the server's world, its players and entity tracking.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    /** The level's saved data, in the game folder's {@code world/data}. */
    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            dataStorage = new DimensionDataStorage(FMLPaths.GAMEDIR.get().resolve("world").resolve("data"), registryAccess());
        }
        return dataStorage;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public List<ServerPlayer> players() {
        return entities.stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList();
    }

    /** Adds a new entity, unless a listener of Forge's join event keeps it out. */
    public boolean addFreshEntity(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false))) {
            return false;
        }
        addEntity(entity);
        return true;
    }

    @Override
    public void addEntity(Entity entity) {
        super.addEntity(entity);
        chunkSource.chunkMap.addEntity(entity);
    }

    @Override
    public void removeEntity(Entity entity) {
        super.removeEntity(entity);
        chunkSource.chunkMap.removeEntity(entity);
    }

    @Override
    public void tick() {
        super.tick();
        chunkSource.tick();
    }
}
