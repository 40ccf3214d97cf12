// Stand-in for the game's EntityType (net.minecraft.world.entity): a kind of entity, made by its factory; only what
// CoolCatLib and the stand-in level call, and spawning an entity of the type.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>("player");

    private final EntityFactory<T> factory;
    private final String name;

    public EntityType(String name) {
        this(null, name);
    }

    private EntityType(EntityFactory<T> factory, String name) {
        this.factory = factory;
        this.name = name;
    }

    /** A new entity of this type in {@code level}. */
    public T create(Level level) {
        return factory.create(this, level);
    }

    /**
     * Spawns an entity of this type standing at {@code pos} (a spawn egg, {@code /summon}): a mob first goes through
     * Forge's FinalizeSpawn event, then the entity is added to the level.
     */
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        T entity = create(level);
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        if (entity instanceof Mob mob) {
            MinecraftForge.EVENT_BUS.post(new MobSpawnEvent.FinalizeSpawn(mob, spawnType));
        }
        level.addFreshEntity(entity);
        return entity;
    }

    /** The entity saved in {@code tag}, made by the type its {@code id} names; empty when no registered type has it. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        EntityType<?> type = tag.get("id") instanceof StringTag id
            ? BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse(id.value())) : null;
        if (type == null) return Optional.empty();
        Entity entity = type.create(level);
        entity.load(tag);
        return Optional.of(entity);
    }

    @Override
    public String toString() {
        return name;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public EntityType<T> build(String name) {
            return new EntityType<>(factory, name);
        }
    }
}
