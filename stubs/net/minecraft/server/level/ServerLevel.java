// Stand-in for the game's ServerLevel (net.minecraft.server.level): the server's world, its players and entity
// tracking, and the saving of its block entities and entities in the game folder.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server) {
        this(server, Level.OVERWORLD);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false);
        this.server = server;
        this.dimension = dimension;
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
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

    /**
     * Saves the level: its saved data, then its block entities and entities (players keep their own data) in the game
     * folder's {@code world/chunks.dat}, the stand-in's one file for the game's chunk and entity files.
     */
    public void save() {
        getDataStorage().save();
        ListTag savedBlockEntities = new ListTag();
        for (BlockEntity blockEntity : blockEntities.values()) {
            if (BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()) != null) {
                savedBlockEntities.add(blockEntity.saveWithFullMetadata(registryAccess()));
            }
        }
        ListTag savedEntities = new ListTag();
        for (Entity entity : entities) {
            CompoundTag tag = new CompoundTag();
            if (entity.save(tag)) savedEntities.add(tag);
        }
        CompoundTag chunks = new CompoundTag();
        chunks.put("block_entities", savedBlockEntities);
        chunks.put("entities", savedEntities);
        try {
            Files.createDirectories(chunksFile().getParent());
            Files.writeString(chunksFile(), NbtOps.INSTANCE.toJson(chunks).toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads back the block entities and entities the level saved, as the level does when the server starts. */
    public void load() {
        if (!Files.isRegularFile(chunksFile())) return;
        CompoundTag chunks;
        try {
            chunks = (CompoundTag) NbtOps.INSTANCE.fromJson(JsonParser.parseString(Files.readString(chunksFile())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Tag saved : (ListTag) chunks.get("block_entities")) {
            CompoundTag tag = (CompoundTag) saved;
            BlockPos pos = new BlockPos(((NumericTag) tag.get("x")).value().intValue(),
                ((NumericTag) tag.get("y")).value().intValue(), ((NumericTag) tag.get("z")).value().intValue());
            BlockEntity blockEntity = BlockEntity.loadStatic(pos, getBlockState(pos), tag, registryAccess());
            if (blockEntity != null) setBlockEntity(blockEntity);
        }
        for (Tag saved : (ListTag) chunks.get("entities")) {
            EntityType.create((CompoundTag) saved, this).ifPresent(entity -> addEntity(entity, true));
        }
    }

    private Path chunksFile() {
        return FMLPaths.GAMEDIR.get().resolve("world").resolve("chunks.dat");
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities) {
            if (entity.getUUID().equals(uuid)) return entity;
        }
        return null;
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
        return addEntity(entity, false);
    }

    /** Adds a new or a loaded entity, unless a listener of Forge's join event keeps it out. */
    private boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk))) {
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
