/*
 * Adds a style id and an entity id to each server boss bar and sends them to the players who see
 * it. The setter stores both values, then, only while the bar is visible, sends a
 * BossBarStylePayload to each viewer whose connection accepts that payload type. Two injections
 * send the stored style through BossBarNetwork.send: one when a player is added to a visible bar,
 * one to every viewer when the bar is made visible. A style set while the bar is hidden is kept
 * and sent when the bar is shown.
 */
package net.lannetra.coolcatcanvas.internal.mixin;

import java.util.Collection;
import java.util.UUID;

import net.lannetra.coolcatcanvas.internal.bossbar.BossBarNetwork;
import net.lannetra.coolcatcanvas.internal.bossbar.BossBarStylePayload;
import net.lannetra.coolcatcanvas.internal.bossbar.StyledBossEvent;
import net.lannetra.coolcatcore.api.network.Network;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores the chosen style on the server boss bar, and broadcasts it to every
 * player viewing the bar while it is visible.
 */
@Mixin(ServerBossEvent.class)
public abstract class ServerBossEventMixin extends BossEvent implements StyledBossEvent {
    @Unique
    private @Nullable
    ResourceLocation coolcatlib$style;
    /**
     * Starts at -1 and stays there until a style is set.
     */
    @Unique
    private int coolcatlib$entityId = -1;
    @Shadow
    private boolean visible;

    @Shadow
    public abstract Collection<ServerPlayer> getPlayers();

    private ServerBossEventMixin(UUID uuid, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(uuid, name, color, overlay);
    }

    @Override
    public @Nullable ResourceLocation coolcatlib$style() {
        return this.coolcatlib$style;
    }

    @Override
    public int coolcatlib$entityId() {
        return this.coolcatlib$entityId;
    }

    @Override
    public void coolcatlib$setStyle(@Nullable ResourceLocation style, int entityId) {
        this.coolcatlib$style = style;
        this.coolcatlib$entityId = entityId;
        // The values are already stored, so the setVisible injection can still deliver them once
        // the bar is shown.
        if (!this.visible) {
            return;
        }
        for (ServerPlayer player : this.getPlayers()) {
            // Players whose connection cannot take this payload type are skipped rather than sent
            // a packet they cannot read.
            if (Network.canPlayerReceive(player, BossBarStylePayload.TYPE)) {
                Network.sendToPlayer(player, new BossBarStylePayload(this.getId(), style, entityId));
            }
        }
    }

    /**
     * TAIL runs after vanilla has added the player, so the new viewer is already in the set.
     */
    @Inject(method = "addPlayer", at = @At("TAIL"))
    private void coolcatlib$sendStyle(ServerPlayer player, CallbackInfo ci) {
        // The cast through Object is the usual mixin way to reach the target type, since the mixin
        // class is not a ServerBossEvent at compile time.
        if (this.visible) BossBarNetwork.send((ServerBossEvent) (Object) this, player);
    }

    @Inject(method = "setVisible", at = @At("TAIL"))
    private void coolcatlib$sendStyleAgain(boolean visible, CallbackInfo ci) {
        // This is the new visibility passed to setVisible, so hiding the bar sends nothing.
        if (visible) {
            for (ServerPlayer player : this.getPlayers()) BossBarNetwork.send((ServerBossEvent) (Object) this, player);
        }
    }
}
