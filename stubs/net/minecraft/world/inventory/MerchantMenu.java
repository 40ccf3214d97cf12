// Stand-in for the game's MerchantMenu (net.minecraft.world.inventory): the trading screen's menu.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;

    public MerchantMenu(int containerId, Inventory playerInventory, Merchant trader) {
        super(null, containerId);
        this.trader = trader;
    }

    public MerchantOffers getOffers() {
        return trader.getOffers();
    }
}
