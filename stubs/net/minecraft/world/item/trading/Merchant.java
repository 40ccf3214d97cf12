// Stand-in for the game's Merchant (net.minecraft.world.item.trading): who trades with a player.
package net.minecraft.world.item.trading;

import net.minecraft.world.entity.player.Player;

public interface Merchant {
    Player getTradingPlayer();

    MerchantOffers getOffers();
}
