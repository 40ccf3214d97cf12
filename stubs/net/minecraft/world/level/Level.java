// Stand-in for the game's Level (net.minecraft.world.level): the entities of a world and its clock.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.lannetra.coolcatcore.internal.attachment.AttachmentStore;
import net.lannetra.coolcatcore.internal.attachment.AttachmentStoreAccess;
import net.lannetra.coolcatcore.internal.attachment.ServerAttachments;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements BlockGetter, AttachmentStoreAccess {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
                    ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER =
            ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
                    ResourceLocation.withDefaultNamespace("the_nether"));

    private final boolean isClientSide;
    private final GameRules gameRules = new GameRules();
    protected final List<Entity> entities = new ArrayList<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<ChunkPos, LevelChunk> chunks = new LinkedHashMap<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    /** The solid blocks' collision shapes, in world coordinates, by position. */
    protected final Map<BlockPos, VoxelShape> collisionShapes = new LinkedHashMap<>();
    private final List<LocalSound> localSounds = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();
    private long gameTime;
    private long dayTime;

    private AttachmentStore attachments;

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    /** As the program's level mixin: a server level's store lives in its saved data. */
    @Override
    public AttachmentStore coolcatlib$getAttachments() {
        if (this instanceof ServerLevel level) {
            attachments = ServerAttachments.existingLevel(level, attachments);
        }
        return attachments;
    }

    @Override
    public AttachmentStore coolcatlib$getOrCreateAttachments() {
        if (this instanceof ServerLevel level) {
            attachments = ServerAttachments.level(level, attachments);
        } else if (attachments == null) {
            attachments = new AttachmentStore(this);
        }
        return attachments;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** The time of day in ticks; it runs with the game time. */
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public abstract List<? extends Player> players();

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }

    public void addEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
    }

    /** The whole stand-in world is loaded. */
    public boolean isLoaded(BlockPos pos) {
        return true;
    }

    public BlockState getBlockState(BlockPos pos) {
        return getChunkAt(pos).getBlockState(pos);
    }

    /** The chunk at chunk coordinates {@code x}, {@code z}, made (empty) when first asked for. */
    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(new ChunkPos(x, z), pos -> new LevelChunk(this, pos));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The chunks made so far. */
    public Collection<LevelChunk> loadedChunks() {
        return List.copyOf(chunks.values());
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** The block entities standing in chunk {@code pos}. */
    public List<BlockEntity> blockEntitiesIn(ChunkPos pos) {
        return blockEntities.values().stream().filter(blockEntity -> new ChunkPos(blockEntity.getBlockPos()).equals(pos)).toList();
    }

    /**
     * Places {@code state} at {@code pos}: the old state sees its removal, and a block with a block entity gets
     * a new one. {@return whether the block changed}
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        pos = pos.immutable();
        getChunkAt(pos).setBlockState(pos, state);
        old.onRemove(this, pos, state, false);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity blockEntity = getBlockEntity(pos);
            if (blockEntity == null) {
                setBlockEntity(entityBlock.newBlockEntity(pos, state));
            } else {
                blockEntity.setBlockState(state);
            }
        }
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Puts the block entity at its position in this level. */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    /** Ticks each block entity whose block has a ticker for it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            BlockState state = blockEntity.getBlockState();
            if (!blockEntity.isRemoved() && state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntityTicker ticker = entityBlock.getTicker(this, state, (BlockEntityType) blockEntity.getType());
                if (ticker != null) {
                    ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
                }
            }
        }
    }

    public void setCollisionShape(BlockPos pos, VoxelShape shape) {
        collisionShapes.put(pos.immutable(), shape);
    }

    /** The collision shapes of the blocks touching {@code box}. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> found = new ArrayList<>();
        for (VoxelShape shape : collisionShapes.values()) {
            for (AABB part : shape.toAabbs()) {
                if (box.intersects(part.minX, part.minY, part.minZ, part.maxX, part.maxY, part.maxZ)) {
                    found.add(shape);
                    break;
                }
            }
        }
        return found;
    }

    /** The entities other than {@code except} whose box touches {@code box} and that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            AABB other = entity.getBoundingBox();
            if (entity != except && box.intersects(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ)
                && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** A sound played here for this client only; the stand-in records it. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        localSounds.add(new LocalSound(x, y, z, sound, source, volume, pitch));
    }

    /** A particle spawned here; the stand-in records it. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        particles.add(new Particle(particle, x, y, z, xSpeed, ySpeed, zSpeed));
    }

    public List<LocalSound> localSounds() {
        return localSounds;
    }

    public List<Particle> particles() {
        return particles;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** One game tick: the clock advances and every entity ticks. */
    public void tick() {
        gameTime++;
        dayTime++;
        entities.removeIf(Entity::isRemoved);
        for (Entity entity : List.copyOf(entities)) {
            entity.tick();
        }
        tickBlockEntities();
    }

    public record LocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public record Particle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }
}
