// Stand-in for the game's Connection (net.minecraft.network): one end of the in-process connection; its closing and,
// in the configuration phase, the server end's packet listener (one object for both ends there).
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public class Connection {
    private final Runnable onDisconnect;
    private Component disconnectedReason;
    private PacketListener packetListener;

    public Connection(Runnable onDisconnect) {
        this.onDisconnect = onDisconnect;
    }

    /** Closes the connection for {@code reason}; the stand-in prints it. */
    public void disconnect(Component reason) {
        if (disconnectedReason != null) return;
        disconnectedReason = reason;
        System.out.println("Disconnected: " + reason.getString());
        onDisconnect.run();
    }

    public boolean isConnected() {
        return disconnectedReason == null;
    }

    public Component getDisconnectedReason() {
        return disconnectedReason;
    }

    public PacketListener getPacketListener() {
        return packetListener;
    }

    public void setListener(PacketListener packetListener) {
        this.packetListener = packetListener;
    }
}
