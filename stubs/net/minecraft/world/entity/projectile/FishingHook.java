// Stand-in for the game's FishingHook (net.minecraft.world.entity.projectile): the bobber of a player's fishing rod.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class FishingHook extends Entity {
    private final Player owner;

    public FishingHook(Player owner) {
        super(new EntityType<FishingHook>("fishing_bobber"), owner.level());
        this.owner = owner;
    }

    public Player getPlayerOwner() {
        return owner;
    }
}
