// Stand-in for Forge's network registry (net.minecraftforge.network): the stream codec and handler of each custom
// payload type per direction. A payload sent is written through its codec into a Netty buffer and read back from it
// on the other side, as the real connection does.
package net.minecraftforge.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class NetworkRegistry {
    private static final Map<NetworkDirection, Map<ResourceLocation, Channel<?>>> CHANNELS = new HashMap<>();

    private NetworkRegistry() {
    }

    private record Channel<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                          BiConsumer<T, CustomPayloadEvent.Context> handler) {
    }

    public static synchronized <T extends CustomPacketPayload> void register(NetworkDirection direction,
                                                                            CustomPacketPayload.Type<T> type,
                                                                            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                            BiConsumer<T, CustomPayloadEvent.Context> handler) {
        Map<ResourceLocation, Channel<?>> channels = CHANNELS.computeIfAbsent(direction, d -> new HashMap<>());
        if (channels.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered " + direction);
        }
        channels.put(type.id(), new Channel<>(codec, handler));
    }

    public static synchronized boolean isRegistered(NetworkDirection direction, CustomPacketPayload.Type<?> type) {
        return CHANNELS.getOrDefault(direction, Map.of()).containsKey(type.id());
    }

    /** Writes the payload through its codec, reads it back and hands the copy to the receiving side's handler. */
    @SuppressWarnings("unchecked")
    public static void deliver(NetworkDirection direction, CustomPacketPayload payload, CustomPayloadEvent.Context context) {
        Channel<CustomPacketPayload> channel;
        synchronized (NetworkRegistry.class) {
            channel = (Channel<CustomPacketPayload>) CHANNELS.getOrDefault(direction, Map.of()).get(payload.type().id());
        }
        if (channel == null) {
            throw new IllegalStateException("Unknown custom payload " + payload.type().id() + " (" + direction + ")");
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        channel.codec().encode(buf, payload);
        CustomPacketPayload received = channel.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " was larger than expected, found "
                + buf.readableBytes() + " bytes extra");
        }
        channel.handler().accept(received, context);
        context.setPacketHandled(true);
    }

    /** Forgets every registration (a new game session). */
    public static synchronized void clear() {
        CHANNELS.clear();
    }
}
