/*
 * Adds three player hooks and carries data across respawn. Dimension travel and menu opening ask
 * PlayerEvents listeners first and are refused when a listener interrupts. A flag marks the span
 * of an accepted openMenu call, so other code can tell that a menu is being opened. Outgoing trade
 * offers are swapped for the player's own list from MerchantOffersView, and restoreFrom copies
 * attachments from the old player object.
 */
package net.lannetra.coolcatcore.internal.mixin;

import java.util.OptionalInt;

import net.lannetra.coolcatcore.api.event.v2.common.PlayerEvents;
import net.lannetra.coolcatcore.internal.attachment.AttachmentStore;
import net.lannetra.coolcatcore.internal.attachment.AttachmentStoreAccess;
import net.lannetra.coolcatcore.internal.event.MenuOpening;
import net.lannetra.coolcatcore.internal.event.MerchantOffersView;
import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.portal.DimensionTransition;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin implements MenuOpening {
    @Unique
    private boolean coolcatlib$openingMenu;

    @Inject(method = "changeDimension", at = @At("HEAD"), cancellable = true)
    private void coolcatlib$beforeTravel(DimensionTransition transition, CallbackInfoReturnable<Entity> cir) {
        ServerPlayer self = (ServerPlayer) (Object) this;
        // Skipped for removed players, for travel within the same level (compared by instance),
        // and when no listener is registered.
        if (self.isRemoved() || transition.newLevel() == self.level() || !PlayerEvents.TRAVEL_TO_DIMENSION.hasListeners())
            return;
        if (PlayerEvents.TRAVEL_TO_DIMENSION.invoker()
                .onTravelToDimension(self, self.level().dimension(), transition.newLevel().dimension()).isInterrupt()) {
            // The portal cooldown keeps a player still standing in the portal from triggering it
            // again at once. Returning null gives the caller no entity as the travel result.
            self.setPortalCooldown();
            cir.setReturnValue(null);
        }
    }

    @Inject(method = "openMenu(Lnet/minecraft/world/MenuProvider;)Ljava/util/OptionalInt;", at = @At("HEAD"), cancellable = true)
    private void coolcatlib$beforeOpenMenu(@Nullable MenuProvider menuProvider,
            CallbackInfoReturnable<OptionalInt> cir) {
        if (coolcatlib$refusesMenu(menuProvider))
            cir.setReturnValue(OptionalInt.empty());
        else
            this.coolcatlib$openingMenu = true;
    }

    @Inject(method = "openMenu(Lnet/minecraft/world/MenuProvider;)Ljava/util/OptionalInt;", at = @At("RETURN"))
    private void coolcatlib$openedMenu(@Nullable MenuProvider menuProvider,
            CallbackInfoReturnable<OptionalInt> cir) {
        // Cleared at every return of openMenu, so the flag never outlives one completed call.
        this.coolcatlib$openingMenu = false;
    }

    @Inject(method = "sendMerchantOffers", at = @At("HEAD"), cancellable = true)
    private void coolcatlib$playerOffers(int containerId, MerchantOffers offers, int merchantLevel, int merchantXp,
            boolean showProgressBar, boolean canRestock, CallbackInfo ci) {

        ServerPlayer self = (ServerPlayer) (Object) this;
        // forPlayer handing back the very same instance means no substitution, and vanilla then
        // sends its packet as usual.
        MerchantOffers own = MerchantOffersView.forPlayer(self, containerId, offers);
        if (own == offers) return;

        // Otherwise the packet is rebuilt with the same level, xp and flags but the player's own
        // list. The vanilla send is cancelled so that only this one packet goes out.
        self.connection.send(new ClientboundMerchantOffersPacket(
                containerId, own, merchantLevel, merchantXp, showProgressBar, canRestock));
        ci.cancel();
    }

    @Override
    public boolean coolcatlib$isOpeningMenu() {
        return this.coolcatlib$openingMenu;
    }

    @Override
    public boolean coolcatlib$refusesMenu(@Nullable MenuProvider provider) {
        // A null provider is never refused and no listener sees it.
        return provider != null
                && PlayerEvents.OPEN_MENU.hasListeners()
                && PlayerEvents.OPEN_MENU.invoker().onOpenMenu((ServerPlayer) (Object) this, provider).isInterrupt();
    }

    @Inject(method = "restoreFrom", at = @At("TAIL"))
    private void coolcatlib$restoreData(ServerPlayer oldPlayer, boolean restoreAll, CallbackInfo ci) {
        // Reads only an existing store, so when the old player had none, nothing is created on the
        // new player either.
        AttachmentStore old = ((AttachmentStoreAccess) oldPlayer).coolcatlib$getAttachments();
        if (old == null) return;
        ((AttachmentStoreAccess) this).coolcatlib$getOrCreateAttachments()
                .copyFrom(old, key -> restoreAll || key.copyOnDeath(), oldPlayer.registryAccess());
    }
}
