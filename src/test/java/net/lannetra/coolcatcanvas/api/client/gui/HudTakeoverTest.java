/*
 * Checks HudTakeover: a registered view replaces the normal HUD on each frame where its condition
 * is true. A view that throws is removed, and registration ids must be unique. The overlay message
 * "hud" marks the normal HUD, so the texts of the last drawn GUI show which of the two appeared.
 */
package net.lannetra.coolcatcanvas.api.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lannetra.coolcatcanvas.api.client.gui.placement.GuiArea;
import net.lannetra.coolcatcanvas.internal.client.gui.GuiAreaRecorder;
import net.lannetra.example.ExampleHost;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class HudTakeoverTest {
    private static List<String> frame(ExampleHost host) {
        host.frame();
        // Draws one frame and returns the texts of the GUI drawn in it.
        return host.minecraft.lastGui().texts();
    }

    @Test
    void aTakeoverDrawsItsViewInsteadOfTheHudWhileItsConditionHolds() {
        ExampleHost host = ExampleHost.start(null);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("gui_test", "map");
        // A one-element array lets the test flip the condition after registering it.
        boolean[] active = {true};
        HudTakeover.register(id, () -> active[0],
                (graphics, partialTick) -> graphics.text(host.minecraft.font, "map", 10, 20, 0xFFFFFFFF, false));
        host.minecraft.gui.setOverlayMessage(Component.literal("hud"), false);

        assertEquals(List.of("map"), frame(host));
        // The view's text is recorded as one drawn area at (10, 20), measuring 18 by 9.
        assertEquals(List.of(new GuiArea(10, 20, 18, 9, GuiArea.Kind.DRAWN)), GuiAreaRecorder.hud());
        active[0] = false;
        assertEquals(List.of("hud"), frame(host));
        // Unregistering works once; a second call finds nothing and returns false.
        assertTrue(HudTakeover.unregister(id));
        assertFalse(HudTakeover.unregister(id));
    }

    @Test
    void aFailingViewIsRemovedAndIdsAreUnique() {
        ExampleHost host = ExampleHost.start(null);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("gui_test", "broken");
        HudTakeover.register(id, () -> true, (graphics, partialTick) -> {
            throw new IllegalStateException("broken view");
        });
        // A second registration under the same id is refused while the first is present.
        assertThrows(IllegalArgumentException.class, () -> HudTakeover.register(id, () -> true, (graphics, partialTick) -> {}));
        host.minecraft.gui.setOverlayMessage(Component.literal("hud"), false);
        // The first frame runs the broken view, which then no longer counts as registered.
        frame(host);
        assertFalse(HudTakeover.unregister(id));
        // With the broken view removed, the normal HUD draws again.
        assertEquals(List.of("hud"), frame(host));
    }
}
