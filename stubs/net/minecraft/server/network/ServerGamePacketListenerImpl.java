// Stand-in for the game's ServerGamePacketListenerImpl (net.minecraft.server.network): the server end of one player's
// in-process connection. Custom payloads go through their registered stream codecs to the client's handler.
package net.minecraft.server.network;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;

public class ServerGamePacketListenerImpl implements ServerPlayerConnection {
    public ServerPlayer player;
    private final ClientPacketListener client;

    public ServerGamePacketListenerImpl(ServerPlayer player, ClientPacketListener client) {
        this.player = player;
        this.client = client;
    }

    @Override
    public ServerPlayer getPlayer() {
        return player;
    }

    @Override
    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            NetworkRegistry.deliver(NetworkDirection.PLAY_TO_CLIENT, custom.payload(),
                new CustomPayloadEvent.Context(null, client.minecraft()::execute));
        } else {
            client.handle(packet);
        }
    }

    /** A packet the client sent. */
    public void handle(Packet<?> packet) {
        player.getServer().received.add(packet);
    }
}
