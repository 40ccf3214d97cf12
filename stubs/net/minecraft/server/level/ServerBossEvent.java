// Stand-in for the game's ServerBossEvent (net.minecraft.server.level): a boss bar the server shows to players, each
// change sent to them. It carries what CoolCatLib's ServerBossEventMixin adds (the host's part of applying it): the
// style and entity, sent with the bar while it is visible.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.lannetra.coolcatcanvas.internal.bossbar.BossBarNetwork;
import net.lannetra.coolcatcanvas.internal.bossbar.BossBarStylePayload;
import net.lannetra.coolcatcanvas.internal.bossbar.StyledBossEvent;
import net.lannetra.coolcatcore.api.network.Network;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.BossEvent;

import org.jetbrains.annotations.Nullable;

public class ServerBossEvent extends BossEvent implements StyledBossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    // Added by the mixin.
    private @Nullable ResourceLocation coolcatlib$style;
    private int coolcatlib$entityId = -1;

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this(UUID.randomUUID(), name, color, overlay);
    }

    /**
     * Sends the bar's whole state in one update packet; the game sends a separate packet for the
     * name, the progress or the style.
     */
    private void broadcast() {
        if (visible) {
            for (ServerPlayer player : players) {
                player.connection.send(ClientboundBossEventPacket.createUpdatePacket(this));
            }
        }
    }

    /**
     * Broadcasts even when the name is unchanged; the game's setName only sends when the new name
     * differs.
     */
    @Override
    public void setName(Component name) {
        super.setName(name);
        broadcast();
    }

    @Override
    public void setProgress(float progress) {
        if (progress != this.progress) {
            super.setProgress(progress);
            broadcast();
        }
    }

    /**
     * Always broadcasts; the game's setColor skips an unchanged colour.
     */
    @Override
    public void setColor(BossBarColor color) {
        super.setColor(color);
        broadcast();
    }

    /**
     * Always broadcasts; the game's setOverlay skips an unchanged overlay.
     */
    @Override
    public void setOverlay(BossBarOverlay overlay) {
        super.setOverlay(overlay);
        broadcast();
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player) && visible) {
            player.connection.send(ClientboundBossEventPacket.createAddPacket(this));
        }
        // The mixin, at the tail.
        if (this.visible) BossBarNetwork.send(this, player);
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player) && visible) {
            player.connection.send(ClientboundBossEventPacket.createRemovePacket(getId()));
        }
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : Set.copyOf(players)) {
            removePlayer(player);
        }
    }

    public void setVisible(boolean visible) {
        if (visible != this.visible) {
            this.visible = visible;
            for (ServerPlayer player : players) {
                player.connection.send(visible ? ClientboundBossEventPacket.createAddPacket(this)
                        : ClientboundBossEventPacket.createRemovePacket(getId()));
            }
        }
        // The mixin, at the tail.
        if (visible) {
            for (ServerPlayer player : this.getPlayers()) BossBarNetwork.send(this, player);
        }
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableSet(players);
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
        if (!this.visible) {
            return;
        }
        for (ServerPlayer player : this.getPlayers()) {
            if (Network.canPlayerReceive(player, BossBarStylePayload.TYPE)) {
                Network.sendToPlayer(player, new BossBarStylePayload(this.getId(), style, entityId));
            }
        }
    }
}
