package net.lannetra.coolcatcore.api.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Handles a received payload.
 */
@FunctionalInterface
public interface PayloadReceiver<T extends CustomPacketPayload> {

    /**
     * Receive a payload of type {@code T}.
     */
    void receive(T payload, PacketContext context);
}
