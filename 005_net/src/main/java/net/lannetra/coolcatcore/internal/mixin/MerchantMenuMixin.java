/*
 * Lets a merchant menu carry its own offer list, set through the MerchantOffersView.Menu
 * interface. Once that list is set, getOffers returns it instead of the trader's. While the field
 * is null, the vanilla result passes through unchanged.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.lannetra.coolcatcore.internal.event.MerchantOffersView;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffers;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MerchantMenu.class)
public abstract class MerchantMenuMixin implements MerchantOffersView.Menu {
    @Shadow
    @Final
    private Merchant trader;

    @Unique
    private @Nullable MerchantOffers coolcatlib$offers;

    @Override
    public Merchant coolcatlib$getTrader() {
        return this.trader;
    }

    @Override
    public @Nullable MerchantOffers coolcatlib$getOffers() {
        return this.coolcatlib$offers;
    }

    @Override
    public void coolcatlib$setOffers(MerchantOffers offers) {
        this.coolcatlib$offers = offers;
    }

    @Inject(method = "getOffers", at = @At("RETURN"), cancellable = true)
    private void coolcatlib$playerOffers(CallbackInfoReturnable<MerchantOffers> cir) {
        // At RETURN the vanilla body has already run, so the trader is still asked and only the
        // value handed back is replaced.
        if (this.coolcatlib$offers != null) cir.setReturnValue(this.coolcatlib$offers);
    }
}
