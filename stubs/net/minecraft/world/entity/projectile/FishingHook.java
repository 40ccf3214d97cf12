// Stand-in for the game's FishingHook (net.minecraft.world.entity.projectile): the bobber of a player's fishing rod.
package net.minecraft.world.entity.projectile;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemFishedEvent;

public class FishingHook extends Entity {
    private final Player owner;

    public FishingHook(Player owner) {
        super(new EntityType<FishingHook>("fishing_bobber"), owner.level());
        this.owner = owner;
    }

    public Player getPlayerOwner() {
        return owner;
    }

    /**
     * Reels the hook in with a bite on it: the catch is rolled from the fishing loot table and, unless Forge's fished
     * event is canceled, lands at the player; the hook is gone. {@return the rod's damage}
     */
    public int retrieve(ItemStack rod) {
        ServerLevel level = (ServerLevel) level();
        List<ItemStack> items = level.getServer().reloadableRegistries().getLootTable(BuiltInLootTables.FISHING)
                .getRandomItems(new LootContext(level));
        if (!MinecraftForge.EVENT_BUS.post(new ItemFishedEvent(items, this))) {
            for (ItemStack stack : items) {
                ItemEntity item = new ItemEntity(level, stack);
                item.setPos(owner.position());
                level.addFreshEntity(item);
            }
        }
        discard();
        return 1;
    }
}
