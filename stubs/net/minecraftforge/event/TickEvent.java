// Stand-in for Forge's TickEvent (net.minecraftforge.event): posted by the game before and after each client and player
// tick and each frame, and after each server tick.
package net.minecraftforge.event;

import net.minecraft.client.DeltaTracker;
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

    public static class RenderTickEvent extends TickEvent {
        private final DeltaTracker timer;

        protected RenderTickEvent(DeltaTracker timer) {
            this.timer = timer;
        }

        public DeltaTracker getTimer() {
            return timer;
        }

        public static class Pre extends RenderTickEvent {
            public Pre(DeltaTracker timer) {
                super(timer);
            }
        }

        public static class Post extends RenderTickEvent {
            public Post(DeltaTracker timer) {
                super(timer);
            }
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
}
