/*
 * Checks that an outline attached to a widget is drawn as four filled bands around it, only while
 * its condition returns true. Each check draws one frame and keeps the red fills from the GUI draw
 * list. Detaching removes the outline, so nothing is drawn even if the condition holds.
 */
package net.lannetra.coolcatcanvas.api.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lannetra.example.ExampleHost;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.state.gui.ColoredRectangleRenderState;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class OutlineTest {
    /**
     * Fully opaque red, so the filter below keeps only the outline's fills.
     */
    private static final int RED = 0xFFFF0000;

    /**
     * Draws one frame and then picks out the red rectangles that frame drew.
     */
    private static List<ColoredRectangleRenderState> redFills(ExampleHost host) {
        host.frame();
        return host.minecraft.lastGui().drawn().stream().filter(ColoredRectangleRenderState.class::isInstance)
                .map(ColoredRectangleRenderState.class::cast).filter(fill -> fill.color() == RED).toList();
    }

    @Test
    void anAttachedOutlineIsDrawnAroundItsWidgetWhileItsConditionHolds() {
        ExampleHost host = ExampleHost.start(null);
        // Arrays let the anonymous screen and the condition lambda share values the test changes
        // later.
        Button[] button = new Button[1];
        boolean[] shown = {true};
        host.minecraft.setScreen(new Screen(Component.literal("outlined")) {
            @Override
            protected void init() {
                // The button covers x 20 to 60 and y 30 to 40.
                button[0] = addRenderableWidget(new Button(20, 30, 40, 10, Component.literal("ok"), pressed -> {}) {});
            }
        });
        new Outline(RED, 2).attach(button[0], widget -> shown[0]);
        // With a width of 2, the top and bottom bands span x 18 to 62 and hold the corners, while
        // the side bands only cover y 30 to 40 between them.
        assertEquals(List.of(new ColoredRectangleRenderState(18, 28, 62, 30, RED),
                new ColoredRectangleRenderState(18, 40, 62, 42, RED),
                new ColoredRectangleRenderState(18, 30, 20, 40, RED),
                new ColoredRectangleRenderState(60, 30, 62, 40, RED)), redFills(host));

        // A false condition hides the outline without detaching it.
        shown[0] = false;
        assertTrue(redFills(host).isEmpty());
        shown[0] = true;
        // The condition is true again, so only the detach can explain the empty result below.
        Outline.detach(button[0]);
        assertNull(Outline.of(button[0]));
        assertTrue(redFills(host).isEmpty());
        host.minecraft.setScreen(null);
    }
}
