// Stand-in for the game's MerchantMenu (net.minecraft.world.inventory): the trading screen's menu. It carries what
// CoolCatLib's MerchantMenuMixin adds (MerchantOffersView.Menu).
package net.minecraft.world.inventory;

import net.lannetra.coolcatcore.internal.event.MerchantOffersView;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu implements MerchantOffersView.Menu {
    private final Merchant trader;
    private MerchantOffers playerOffers;

    public MerchantMenu(int containerId, Inventory playerInventory, Merchant trader) {
        super(null, containerId);
        this.trader = trader;
    }

    public MerchantOffers getOffers() {
        // CoolCatLib's MerchantMenuMixin, at the return of getOffers: the player's own offers, once listeners made them.
        return playerOffers != null ? playerOffers : trader.getOffers();
    }

    /** As CoolCatLib's MerchantMenuMixin. */
    @Override
    public Merchant coolcatlib$getTrader() {
        return trader;
    }

    @Override
    public MerchantOffers coolcatlib$getOffers() {
        return playerOffers;
    }

    @Override
    public void coolcatlib$setOffers(MerchantOffers offers) {
        this.playerOffers = offers;
    }
}
