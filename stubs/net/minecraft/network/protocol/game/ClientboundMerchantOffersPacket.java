// Stand-in for the game's ClientboundMerchantOffersPacket (net.minecraft.network.protocol.game): a merchant's offers
// for the trading screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.trading.MerchantOffers;

public record ClientboundMerchantOffersPacket(int containerId, MerchantOffers offers, int villagerLevel, int villagerXp,
                                              boolean showProgress, boolean canRestock) implements Packet<Object> {
}
