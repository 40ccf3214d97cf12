/*
 * Checks CameraZoom on a live client: the zoom eases toward its target once per tick, the field of
 * view narrows by the zoom, and wheel-driven zoom slows mouse look. Zoom, target and ease are
 * global. Each test therefore sets the ease back to 0.35 and resets the zoom before it ends.
 */
package net.lannetra.coolcatcanvas.api.client.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.lannetra.example.ExampleHost;
import net.minecraft.client.MouseHandler;

import org.junit.jupiter.api.Test;

class CameraZoomTest {
    private static float fov(ExampleHost host, float partialTick) {
        // Asks the game renderer for the field of view; the final argument true makes it use the
        // fov setting.
        return host.minecraft.gameRenderer.getFov(host.minecraft.gameRenderer.getMainCamera(), partialTick, true);
    }

    @Test
    void aZoomEasesTheFieldOfViewTowardItsTargetAndBack() {
        ExampleHost host = ExampleHost.start(null);
        float vanilla = host.minecraft.options.fov().get();
        CameraZoom.set(4F);
        // Setting a target changes nothing until a tick applies the easing.
        assertEquals(vanilla, fov(host, 1F));
        host.tick(1);
        // A third and a bit of the way there each tick, and the field narrows by the zoom's tangent.
        float zoom = 1F + 3F * 0.35F;
        // After one tick at ease 0.35, the zoom is 1 + 0.35 × (4 − 1) = 2.05.
        assertEquals(zoom, CameraZoom.current(), 1e-6);
        assertEquals(Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(vanilla / 2)) / zoom)), fov(host, 1F), 1e-3);
        // At partial tick 0.5 the zoom is halfway between 1 and 2.05, that is 1.525.
        assertEquals(Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(vanilla / 2)) / (1F + (zoom - 1F) / 2))),
                fov(host, 0.5F), 1e-3);

        // An ease of 1 closes the whole gap in one tick, so the next tick reaches exactly 4.
        CameraZoom.ease(1F);
        host.tick(1);
        assertEquals(4F, CameraZoom.current());
        CameraZoom.set(100F);
        // A target of 100 is clamped to 64.
        assertEquals(64F, CameraZoom.target());
        CameraZoom.reset();
        host.tick(1);
        assertEquals(vanilla, fov(host, 1F));
        // Sets the ease back to 0.35, which the first assertions in this class depend on.
        CameraZoom.ease(0.35F);
    }

    @Test
    void theWheelZoomsWhileItsBindingHoldsAndMouseLookSlowsWithTheZoom() {
        ExampleHost host = ExampleHost.start(null);
        MouseHandler mouse = host.minecraft.mouseHandler;
        float yaw = host.player.getYRot();
        // The binding always reports held, so every scroll zooms. One notch up takes the target
        // from 1 to 2.
        CameraZoom.scroll(() -> true, 1F, 4F, 1F);
        CameraZoom.ease(1F);
        try {
            mouse.onScroll(0L, 0, 1);
            assertEquals(2F, CameraZoom.target());
            host.tick(1);
            // 100 steps turn the player 15 degrees at the default sensitivity; at twice the zoom, half that.
            mouse.onMove(0L, 100, 0);
            host.frame();
            assertEquals(yaw + 7.5F, host.player.getYRot(), 1e-4);
        } finally {
            // Clearing the binding and resetting, then ticking, returns the zoom to 1 and puts the
            // player's yaw back.
            CameraZoom.scroll(null, 1F, 4F, 1F);
            CameraZoom.reset();
            host.tick(2);
            CameraZoom.ease(0.35F);
            host.player.setYRot(yaw);
            host.player.yRotO = yaw;
        }
    }
}
