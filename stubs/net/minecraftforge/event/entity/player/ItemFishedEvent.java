// Stand-in for Forge's ItemFishedEvent (net.minecraftforge.event.entity.player): a player reeled in items.
package net.minecraftforge.event.entity.player;

import java.util.List;

import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;

public class ItemFishedEvent extends PlayerEvent {
    private final List<ItemStack> drops;
    private final FishingHook hook;

    /**
     * No rod damage here, unlike Forge's event, which carries it.
     */
    public ItemFishedEvent(List<ItemStack> drops, FishingHook hook) {
        super(hook.getPlayerOwner());
        this.drops = drops;
        this.hook = hook;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public FishingHook getHookEntity() {
        return hook;
    }
}
