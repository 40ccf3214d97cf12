// Stand-in for Forge's CustomPayloadEvent (net.minecraftforge.event.network): only its Context.
package net.minecraftforge.event.network;

import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class CustomPayloadEvent {
    public static class Context {
        private final ServerPlayer sender;
        private final Consumer<Runnable> mainThread;
        private boolean packetHandled;
        private Connection connection;

        public Context(ServerPlayer sender, Consumer<Runnable> mainThread) {
            this.sender = sender;
            this.mainThread = mainThread;
        }

        public Context(ServerPlayer sender, Connection connection, Consumer<Runnable> mainThread) {
            this(sender, mainThread);
            this.connection = connection;
        }

        /** The connection the payload came over. */
        public Connection getConnection() {
            return connection;
        }

        /** The player who sent the payload; null when the payload came to the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        public boolean isServerSide() {
            // The side comes from whether a sender is set, so a context built with a null sender
            // counts as client side; Forge takes the side from the packet's direction.
            return sender != null;
        }

        public boolean isClientSide() {
            return sender == null;
        }

        public void enqueueWork(Runnable work) {
            mainThread.accept(work);
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }
    }
}
