/*
 * Exposes the configuration listener's private finishCurrentTask through a Mixin invoker, so
 * outside code can end the running configuration task of a given type.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ServerConfigurationPacketListenerImpl.class)
public interface ServerConfigurationPacketListenerImplInvoker {
    @Invoker("finishCurrentTask")
    void coolcatlib$finishCurrentTask(ConfigurationTask.Type type);
}
