// Stand-in for the game's ClientPacketListener (net.minecraft.client.multiplayer): the client end of the in-process
// connection. Custom payloads go through their registered stream codecs to the server's handler.
package net.minecraft.client.multiplayer;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private ServerGamePacketListenerImpl server;
    private final Connection connection;
    /** Packets other than custom payloads that the server sent, in order. */
    public final List<Packet<?>> received = new ArrayList<>();

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.connection = new Connection(minecraft::disconnect);
    }

    public Connection getConnection() {
        return connection;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public void setServer(ServerGamePacketListenerImpl server) {
        this.server = server;
    }

    public ServerGamePacketListenerImpl getServer() {
        return server;
    }

    public void send(Packet<?> packet) {
        if (packet instanceof ServerboundCustomPayloadPacket custom) {
            NetworkRegistry.deliver(NetworkDirection.PLAY_TO_SERVER, custom.payload(),
                new CustomPayloadEvent.Context(server.player, server.player.getServer()::execute));
        } else {
            server.handle(packet);
        }
    }

    /** Sends a command (without its slash) to the server. */
    public void sendCommand(String command) {
        send(new ServerboundChatCommandPacket(command));
    }

    /** The server accepted the login: the client's commands are built and Forge's logging-in event posted. */
    public void handleLogin() {
        ClientCommandHandler.init();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.player));
    }

    /** A packet the server sent. */
    public void handle(Packet<?> packet) {
        received.add(packet);
        if (packet instanceof ClientboundLevelChunkWithLightPacket chunk) {
            minecraft.execute(() -> {
                // Only the section data is read into the chunk's sections; the game also applies
                // the packet's heightmaps, block entities and light data.
                FriendlyByteBuf data = chunk.getChunkData().getReadBuffer();
                for (LevelChunkSection section : minecraft.level.getChunk(chunk.getX(), chunk.getZ()).getSections()) {
                    section.read(data);
                }
            });
        }
        if (packet instanceof ClientboundOpenScreenPacket open) {
            minecraft.execute(() -> MenuScreens.create(open.type(), minecraft, open.containerId(), open.title(),
                    new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.extraData()))));
        }
        if (packet instanceof ClientboundBossEventPacket boss) {
            minecraft.execute(() -> minecraft.gui.getBossOverlay().update(boss));
        }
    }
}
