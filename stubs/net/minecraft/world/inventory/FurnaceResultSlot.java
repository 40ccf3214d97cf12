// Stand-in for the game's FurnaceResultSlot (net.minecraft.world.inventory): a furnace menu's result slot.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class FurnaceResultSlot extends Slot {
    public FurnaceResultSlot(Container container, int slot) {
        super(container, slot);
    }

    /** The player took the smelted result: Forge's smelted event. */
    @Override
    public void onTake(Player player, ItemStack stack) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemSmeltedEvent(player, stack));
    }
}
