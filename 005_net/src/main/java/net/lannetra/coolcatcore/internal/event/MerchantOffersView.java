/*
 * Gives a server player a separate list of a merchant's offers that MerchantEvents.OFFERS
 * listeners can change. forPlayer builds that list, passes it to listeners and stores it on the
 * open menu through the Menu interface. tradedFrom later returns the stored list while the
 * merchant's trading player still has that menu open, so trading uses the same list the player was
 * shown.
 */
package net.lannetra.coolcatcore.internal.event;

import net.lannetra.coolcatcore.api.event.v2.common.MerchantEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffers;

import org.jetbrains.annotations.Nullable;

public final class MerchantOffersView {

    private MerchantOffersView() {
    }

    public static MerchantOffers forPlayer(ServerPlayer player, int containerId, MerchantOffers offers) {
        // The original offers are returned when no listener exists, when the player has no
        // merchant menu open, or when the open menu's containerId differs from the one given.
        if (!MerchantEvents.OFFERS.hasListeners() || !(player.containerMenu instanceof MerchantMenu menu) || menu.containerId != containerId) {
            return offers;
        }
        // The new list holds the same offer objects, so listeners can add or remove offers without
        // changing the merchant's own list.
        var own = new MerchantOffers();
        own.addAll(offers);
        MerchantEvents.OFFERS.invoker().onOffers(player, ((Menu) menu).coolcatlib$getTrader(), own);
        ((Menu) menu).coolcatlib$setOffers(own);
        return own;
    }

    public static MerchantOffers tradedFrom(Merchant merchant, MerchantOffers offers) {
        // Every condition must hold: a server player is trading, that player's open menu
        // implements Menu, the menu belongs to this merchant, and offers were stored on it. If any
        // fails, the offers passed in are used.
        if (merchant.getTradingPlayer() instanceof ServerPlayer player && player.containerMenu instanceof Menu menu && menu.coolcatlib$getTrader() == merchant && menu.coolcatlib$getOffers() != null) {
            return menu.coolcatlib$getOffers();
        }
        return offers;
    }

    /**
     * forPlayer casts the open MerchantMenu to this type, so that menu must implement it.
     */
    public interface Menu {

        Merchant coolcatlib$getTrader();

        @Nullable
        MerchantOffers coolcatlib$getOffers();

        void coolcatlib$setOffers(MerchantOffers offers);
    }
}
