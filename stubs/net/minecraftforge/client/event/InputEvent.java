// Stand-in for Forge's InputEvent (net.minecraftforge.client.event): only MouseScrollingEvent, posted when the mouse
// wheel turns while playing; canceling it keeps the wheel from the hotbar.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    public static class MouseScrollingEvent extends InputEvent {
        private final double deltaY;

        public MouseScrollingEvent(double deltaY) {
            this.deltaY = deltaY;
        }

        public double getDeltaY() {
            return deltaY;
        }
    }
}
