// Stand-in for Forge's TickEvent (net.minecraftforge.event): posted by the game before and after each client and player
// tick, and after each server tick and each frame.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class TickEvent extends Event {
    public static class ServerTickEvent extends TickEvent {
        private final MinecraftServer server;

        protected ServerTickEvent(MinecraftServer server) {
            this.server = server;
        }

        public MinecraftServer getServer() {
            return server;
        }

        public static class Post extends ServerTickEvent {
            public Post(MinecraftServer server) {
                super(server);
            }
        }
    }

    public static class ClientTickEvent extends TickEvent {
        public static class Pre extends ClientTickEvent {
        }

        public static class Post extends ClientTickEvent {
        }
    }

    public static class PlayerTickEvent extends TickEvent {
        public final Player player;

        protected PlayerTickEvent(Player player) {
            this.player = player;
        }

        public static class Pre extends PlayerTickEvent {
            public Pre(Player player) {
                super(player);
            }
        }

        public static class Post extends PlayerTickEvent {
            public Post(Player player) {
                super(player);
            }
        }
    }

    public static class RenderTickEvent extends TickEvent {
        public static class Post extends RenderTickEvent {
        }
    }
}
