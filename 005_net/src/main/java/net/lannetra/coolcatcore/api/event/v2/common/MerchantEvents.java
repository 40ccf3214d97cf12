package net.lannetra.coolcatcore.api.event.v2.common;

import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Events related to merchant trade offers.
 */
public final class MerchantEvents {

    /** Fired with a merchant's trade offers for a player. */
    public static final EventInvoker<Offers> OFFERS =
            EventInvoker.create(Offers.class, listeners -> (player, merchant, offers) -> {
                // Every listener runs and gets the same offers object, so changes made by earlier
                // listeners are visible to later ones. No result is returned, so the event cannot
                // be cancelled.
                for (Offers listener : listeners) listener.onOffers(player, merchant, offers);
            });

    private MerchantEvents() {}

    /** @see #OFFERS */
    @FunctionalInterface
    public interface Offers {
        void onOffers(ServerPlayer player, Merchant merchant, MerchantOffers offers);
    }
}
