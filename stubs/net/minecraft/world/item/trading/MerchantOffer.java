// Stand-in for the game's MerchantOffer (net.minecraft.world.item.trading): one trade.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public record MerchantOffer(ItemStack costA, ItemStack result) {
}
