// Stand-in for the game's ItemEntity (net.minecraft.world.entity.item): an item stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

public class ItemEntity extends Entity {
    private ItemStack item;

    public ItemEntity(Level level, ItemStack item) {
        super(new EntityType<ItemEntity>("item"), level);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    /** A player touches the item: unless Forge's pickup event is canceled, the player takes it (it leaves the level). */
    public void playerTouch(Player player) {
        if (!level().isClientSide() && !MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(player, this))) {
            discard();
        }
    }
}
