// Stand-in for the game's ServerConfigurationPacketListenerImpl (net.minecraft.server.network): the server end of a
// connection in its configuration phase, before the player joins. Forge's event gathers the configuration tasks; each
// starts once the one before is finished. Custom payloads go through their registered stream codecs to the client's
// handler while the connection is open. It carries CoolCatLib's invoker of the private finishCurrentTask.
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.Queue;

import net.lannetra.coolcatcore.internal.mixin.ServerConfigurationPacketListenerImplInvoker;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.event.network.GatherLoginConfigurationTasksEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;

public class ServerConfigurationPacketListenerImpl implements PacketListener, ServerConfigurationPacketListenerImplInvoker {
    private final ClientPacketListener client;
    private final Connection connection;
    private final Queue<ConfigurationTask> configurationTasks = new ArrayDeque<>();
    private ConfigurationTask currentTask;

    /** Takes over the client's connection (the in-process connection is one object for both ends). */
    public ServerConfigurationPacketListenerImpl(ClientPacketListener client) {
        this.client = client;
        this.connection = client.getConnection();
        connection.setListener(this);
    }

    /** Gathers the configuration tasks and starts the first. */
    public void startConfiguration() {
        MinecraftForge.EVENT_BUS.post(new GatherLoginConfigurationTasksEvent(connection, configurationTasks::add));
        startNextTask();
    }

    private void startNextTask() {
        currentTask = configurationTasks.poll();
        if (currentTask != null) {
            currentTask.start(this::send);
        }
    }

    @Override
    public void coolcatlib$finishCurrentTask(ConfigurationTask.Type type) {
        if (currentTask == null || !currentTask.type().equals(type)) {
            throw new IllegalStateException("Unexpected request for task finish, current task: " + currentTask + ", requested: " + type);
        }
        startNextTask();
    }

    public void send(Packet<?> packet) {
        if (connection.isConnected() && packet instanceof ClientboundCustomPayloadPacket custom) {
            NetworkRegistry.deliver(NetworkDirection.CONFIGURATION_TO_CLIENT, custom.payload(),
                new CustomPayloadEvent.Context(null, connection, client.minecraft()::execute));
        }
    }
}
