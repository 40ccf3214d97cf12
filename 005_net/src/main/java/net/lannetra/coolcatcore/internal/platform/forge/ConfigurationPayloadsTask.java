/*
 * On start, calls every supplier in ForgeRegistrations.CONFIGURATION_PAYLOADS, wraps each payload
 * in a clientbound custom payload packet, and hands it to the sender. It then ends itself at once
 * through the listener invoker, so the configuration phase moves on to its next task.
 */
package net.lannetra.coolcatcore.internal.platform.forge;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lannetra.coolcatcore.internal.core.CoolCatCore;
import net.lannetra.coolcatcore.internal.mixin.ServerConfigurationPacketListenerImplInvoker;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ConfigurationTask;

/**
 * A connection's configuration task: sends the configuration payloads to the client before the player joins, then
 * lets the next task start.
 */
public record ConfigurationPayloadsTask(Connection connection) implements ConfigurationTask {
    /**
     * type() returns the same object that is passed to finishCurrentTask, which compares it
     * against the task currently running.
     */
    public static final Type TYPE = new Type(CoolCatCore.MOD_ID + ":configuration_payloads");

    @Override
    public void start(Consumer<Packet<?>> sender) {
        for (Supplier<List<CustomPacketPayload>> payloads : ForgeRegistrations.CONFIGURATION_PAYLOADS) {
            // Suppliers are called again each time a connection reaches this task, in the order
            // they were added.
            for (CustomPacketPayload payload : payloads.get()) sender.accept(new ClientboundCustomPayloadPacket(payload));
        }
        ((ServerConfigurationPacketListenerImplInvoker) connection.getPacketListener()).coolcatlib$finishCurrentTask(TYPE);
    }

    @Override
    public Type type() {
        return TYPE;
    }
}
