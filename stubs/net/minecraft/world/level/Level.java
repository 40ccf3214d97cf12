// Stand-in for the game's Level (net.minecraft.world.level): the entities of a world and its clock.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements BlockGetter {
    private final boolean isClientSide;
    private final GameRules gameRules = new GameRules();
    protected final List<Entity> entities = new ArrayList<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** The solid blocks' collision shapes, in world coordinates, by position. */
    protected final Map<BlockPos, VoxelShape> collisionShapes = new LinkedHashMap<>();
    private final List<LocalSound> localSounds = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();
    private long gameTime;
    private long dayTime;

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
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

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Puts the block entity at its position in this level. */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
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
    }

    public record LocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public record Particle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }
}
