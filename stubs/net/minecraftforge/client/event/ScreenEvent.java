// Stand-in for Forge's ScreenEvent (net.minecraftforge.client.event): the open screen about to be drawn (canceling Pre
// skips it), and drawn.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ScreenEvent extends Event {
    public abstract static class Render extends ScreenEvent {
        public static class Pre extends Render {
        }

        public static class Post extends Render {
        }
    }
}
