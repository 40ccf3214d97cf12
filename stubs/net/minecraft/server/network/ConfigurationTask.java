// Stand-in for the game's ConfigurationTask (net.minecraft.server.network): one step of a connection's configuration
// phase; it sends its packets, and the next one starts once it is finished.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public interface ConfigurationTask {
    void start(Consumer<Packet<?>> sender);

    Type type();

    record Type(String id) {
    }
}
