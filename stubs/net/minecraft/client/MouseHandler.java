// Stand-in for the game's MouseHandler (net.minecraft.client): the mouse's wheel and movement. The wheel goes to
// Forge's scrolling event first; the movement adds up and turns the player once a frame. It carries CoolCatLib's
// MouseHandlerMixin, which slows mouse-look with the zoom.
package net.minecraft.client;

import net.lannetra.coolcatcanvas.internal.client.camera.CameraZoomManager;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The wheel turned while playing: Forge's event, then (unless a listener took it) the hotbar, left out here. */
    public void onScroll(long window, double xOffset, double yOffset) {
        if (minecraft.screen == null && minecraft.player != null) {
            MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(yOffset));
        }
    }

    /** The cursor moved to (x, y); the movement adds up until the next frame. */
    public void onMove(long window, double x, double y) {
        accumulatedDX += x - xpos;
        accumulatedDY += y - ypos;
        xpos = x;
        ypos = y;
    }

    /** Turns the player by the movement since the last frame, at the game's default sensitivity. */
    public void turnPlayer() {
        double speed = 0.5 * 0.6 + 0.2;
        double scale = speed * speed * speed * 8.0;
        double dx = accumulatedDX * scale;
        double dy = accumulatedDY * scale;
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
        if (minecraft.player != null) {
            // CoolCatLib's MouseHandlerMixin, at the turn's arguments: mouse-look scaled with the zoom.
            minecraft.player.turn(dx * CameraZoomManager.sensitivity(), dy * CameraZoomManager.sensitivity());
        }
    }
}
