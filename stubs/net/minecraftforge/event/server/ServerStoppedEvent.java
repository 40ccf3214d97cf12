// Stand-in for Forge's ServerStoppedEvent (net.minecraftforge.event.server): posted once the server has stopped.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
