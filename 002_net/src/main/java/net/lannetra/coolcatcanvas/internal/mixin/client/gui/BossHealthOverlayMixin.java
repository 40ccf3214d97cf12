/*
 * After the vanilla boss overlay's tick runs, hands the live values of its event map, keyed by
 * boss-bar UUID, to BossBarClient.tick so the styled bars advance their animation once per client
 * tick.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.gui;

import java.util.Map;
import java.util.UUID;

import net.lannetra.coolcatcanvas.internal.client.bossbar.BossBarClient;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Animates the styled boss bars once a client tick. */
@Mixin(BossHealthOverlay.class)
public abstract class BossHealthOverlayMixin {
    @Shadow @Final Map<UUID, LerpingBossEvent> events;

    /**
     * TAIL places the call after the overlay's own tick body has run.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void coolcatlib$tickStyledBars(CallbackInfo ci) {
        BossBarClient.tick(this.events.values());
    }
}
