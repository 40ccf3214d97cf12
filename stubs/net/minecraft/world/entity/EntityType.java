// Stand-in for the game's EntityType (net.minecraft.world.entity): only what CoolCatLib calls, and spawning an entity
// of the type.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>("player");

    private final String name;
    private final EntityFactory<T> factory;

    public EntityType(String name) {
        this(name, null);
    }

    public EntityType(String name, EntityFactory<T> factory) {
        this.name = name;
        this.factory = factory;
    }

    /**
     * Spawns an entity of this type standing at {@code pos} (a spawn egg, {@code /summon}): a mob first goes through
     * Forge's FinalizeSpawn event, then the entity is added to the level.
     */
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        T entity = factory.create(this, level);
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        if (entity instanceof Mob mob) {
            MinecraftForge.EVENT_BUS.post(new MobSpawnEvent.FinalizeSpawn(mob, spawnType));
        }
        level.addFreshEntity(entity);
        return entity;
    }

    @Override
    public String toString() {
        return name;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
