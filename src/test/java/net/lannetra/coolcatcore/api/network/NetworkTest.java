/*
 * Registers clientbound and serverbound payload types that share one codec and receiver, then
 * sends between the host's server player and client. It checks that receivers get decoded copies
 * along with the receiving side's player and environment, while queued work waits for a tick. It
 * also checks the errors raised by duplicate registration, an unregistered type and a missing
 * client connection.
 */
package net.lannetra.coolcatcore.api.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcore.api.platform.Env;
import net.lannetra.example.ExampleHost;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class NetworkTest {
    record Ping(String text, int count, Vec3 at) implements CustomPacketPayload {
        /**
         * Encoder and decoder must use the same field order: text as UTF, count as a var-int, then
         * the position through Vec3's own codec.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Ping> STREAM_CODEC = StreamCodec.of(
            (buf, ping) -> {
                buf.writeUtf(ping.text);
                buf.writeVarInt(ping.count);
                Vec3.STREAM_CODEC.encode(buf, ping.at);
            },
            buf -> new Ping(buf.readUtf(), buf.readVarInt(), Vec3.STREAM_CODEC.decode(buf)));

        static final Type<Ping> TO_CLIENT = new Type<>(ResourceLocation.fromNamespaceAndPath("coolcatcore_test", "ping_client"));
        static final Type<Ping> TO_SERVER = new Type<>(ResourceLocation.fromNamespaceAndPath("coolcatcore_test", "ping_server"));
        static final Type<Ping> UNREGISTERED = new Type<>(ResourceLocation.fromNamespaceAndPath("coolcatcore_test", "unregistered"));

        @Override
        public Type<Ping> type() {
            // One record serves three types: text starting with "up" goes serverbound, "none" uses
            // a type that is never registered, and anything else goes clientbound.
            return text.startsWith("up") ? TO_SERVER : text.startsWith("none") ? UNREGISTERED : TO_CLIENT;
        }
    }

    record Received(Ping payload, Object player, Env env) {
    }

    @Test
    void payloadsArriveDecodedOnTheOtherSide() {
        ExampleHost host = ExampleHost.start(null);
        List<Received> received = new ArrayList<>();
        List<Ping> queued = new ArrayList<>();
        PayloadReceiver<Ping> receiver = (payload, context) -> {
            // The context's player is the receiving side's: the client player for the clientbound
            // ping and the server player for the serverbound one, as the assertion below requires.
            received.add(new Received(payload, context.getPlayer(), context.getEnvironment()));
            // Queued work does not run inside the receiver; it waits for the host to tick.
            context.queue(() -> queued.add(payload));
        };
        // One receiver is registered for both directions; its context tells it which side it runs
        // on.
        Network.registerClientbound(Ping.TO_CLIENT, Ping.STREAM_CODEC, receiver);
        Network.registerServerbound(Ping.TO_SERVER, Ping.STREAM_CODEC, receiver);

        Ping down = new Ping("down", 300, new Vec3(1.5, -2, 3));
        assertTrue(Network.canPlayerReceive(host.serverPlayer, Ping.TO_CLIENT));
        Network.sendToPlayer(host.serverPlayer, down);
        Ping up = new Ping("up", 7, Vec3.ZERO);
        Network.sendToServer(up);

        // Both receivers have run before any tick, so delivery happens during the send calls
        // themselves.
        assertEquals(List.of(new Received(down, host.player, Env.CLIENT), new Received(up, host.serverPlayer, Env.SERVER)), received);
        // The receiver gets a payload decoded from bytes, not the object that was sent.
        assertNotSame(down, received.get(0).payload());
        assertTrue(queued.isEmpty());
        host.tick(1);
        // After one tick, the serverbound ping's queued task has run before the clientbound one's,
        // although that ping was sent second.
        assertEquals(List.of(up, down), queued);
    }

    @Test
    void refusesWhatCannotBeCarried() {
        ExampleHost host = ExampleHost.start(null);
        PayloadReceiver<Ping> ignore = (payload, context) -> { };
        // A new Type object with the same id still counts as a duplicate.
        Network.registerClientbound(new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("coolcatcore_test", "twice")), Ping.STREAM_CODEC, ignore);
        assertThrows(IllegalStateException.class, () -> Network.registerClientbound(
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("coolcatcore_test", "twice")), Ping.STREAM_CODEC, ignore));

        assertFalse(Network.canPlayerReceive(host.serverPlayer, Ping.UNREGISTERED));
        // Sending a type the player cannot receive throws rather than being dropped.
        assertThrows(IllegalStateException.class, () -> Network.sendToPlayer(host.serverPlayer, new Ping("none", 0, Vec3.ZERO)));

        ClientPacketListener connection = host.minecraft.getConnection();
        // With the connection cleared, sendToServer has nothing to send through and throws; the
        // finally block puts the connection back.
        host.minecraft.setConnection(null);
        try {
            assertThrows(IllegalStateException.class, () -> Network.sendToServer(new Ping("up", 0, Vec3.ZERO)));
        } finally {
            host.minecraft.setConnection(connection);
        }
    }
}
