package net.lannetra.coolcatcore.api.network;

import net.lannetra.coolcatcore.internal.platform.ClientServices;
import net.lannetra.coolcatcore.internal.platform.CommonServices;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers payload types and sends payloads between the server and its clients.
 */
public final class Network {
    private Network() {
    }

    /**
     * Registers a payload the server sends to clients, with the codec that writes it and the client's receiver.
     */
    public static <T extends CustomPacketPayload> void registerClientbound(CustomPacketPayload.Type<T> type,
                                                                           StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                           PayloadReceiver<T> receiver) {
        CommonServices.get().registerClientbound(type, codec, receiver);
    }

    /**
     * Registers a payload clients send to the server, with the codec that writes it and the server's receiver.
     */
    public static <T extends CustomPacketPayload> void registerServerbound(CustomPacketPayload.Type<T> type,
                                                                           StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                           PayloadReceiver<T> receiver) {
        CommonServices.get().registerServerbound(type, codec, receiver);
    }

    /**
     * Sends a payload to one player.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        CommonServices.get().sendToPlayer(player, payload);
    }

    /**
     * {@return whether the player's client can receive payloads of the given type}
     */
    public static boolean canPlayerReceive(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return CommonServices.get().canPlayerReceive(player, type);
    }

    /**
     * Sends a payload from the client to the server.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        ClientServices.get().sendToServer(payload);
    }
}
