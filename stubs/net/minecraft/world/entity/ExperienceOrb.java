// Stand-in for the game's ExperienceOrb (net.minecraft.world.entity): experience lying in the world.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private final int value;

    public ExperienceOrb(ServerLevel level, Vec3 pos, int value) {
        super(new EntityType<ExperienceOrb>("experience_orb"), level);
        setPos(pos);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Drops {@code amount} experience at {@code pos} as one orb. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        level.addFreshEntity(new ExperienceOrb(level, pos, amount));
    }
}
