// Stand-in for the game's Connection (net.minecraft.network): one end of the in-process connection; only its closing.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public class Connection {
    private final Runnable onDisconnect;
    private Component disconnectedReason;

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
}
