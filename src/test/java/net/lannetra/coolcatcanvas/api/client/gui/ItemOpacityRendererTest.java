/*
 * Checks ItemOpacityRenderer: GUI items are drawn at a given opacity, the opacities pushed on a
 * stack multiply with it, and nearly invisible items are skipped. The draw helper shows a
 * throwaway screen whose extract step stores the GUI graphics in CURRENT and runs the given draws.
 * It then renders a frame, closes the screen and returns the item states the GUI produced. Opacity
 * is read back through GuiOpacity.FadedItem.
 */
package net.lannetra.coolcatcanvas.api.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lannetra.coolcatcanvas.api.client.gui.placement.GuiArea;
import net.lannetra.coolcatcanvas.internal.client.gui.GuiAreaRecorder;
import net.lannetra.coolcatcanvas.internal.client.gui.GuiOpacity;
import net.lannetra.example.ExampleHost;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class ItemOpacityRendererTest {
    /**
     * The draws refer to CURRENT[0], which only holds the graphics while the screen is extracting,
     * so they must run inside the screen's extract step.
     */
    private static List<GuiItemRenderState> draw(ExampleHost host, Runnable... draws) {
        host.minecraft.setScreen(new Screen(Component.literal("items")) {
            @Override
            public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                CURRENT[0] = graphics;
                for (Runnable draw : draws) draw.run();
            }
        });
        host.frame();
        host.minecraft.setScreen(null);
        return host.minecraft.lastGui().items();
    }

    private static final GuiGraphicsExtractor[] CURRENT = new GuiGraphicsExtractor[1];
    /**
     * A single shared stack, used wherever the particular item does not matter.
     */
    private static final ItemStack STACK = new ItemStack(1);

    private static float opacity(GuiItemRenderState item) {
        // Item states carry their opacity through GuiOpacity.FadedItem. A state not of that type
        // would fail this cast.
        return ((GuiOpacity.FadedItem) item).coolcatlib$opacity();
    }

    @Test
    void itemsAreDrawnAtTheOpacityAskedForAndNearlyInvisibleOnesNotAtAll() {
        ExampleHost host = ExampleHost.start(null);
        List<GuiItemRenderState> items = draw(host,
                () -> ItemOpacityRenderer.render(CURRENT[0], STACK, 10, 10, 0.5f),
                () -> ItemOpacityRenderer.renderWithDecorations(CURRENT[0], host.minecraft.font, STACK, 30, 10, 2f),
                () -> ItemOpacityRenderer.render(CURRENT[0], STACK, 50, 10, 0.001f));
        // The 0.001 item draws nothing. The three states are the half-opacity item and two states
        // at x 30 from renderWithDecorations, whose asked-for opacity of 2 reads back as 1.
        assertEquals(3, items.size());
        assertEquals(0.5f, opacity(items.get(0)));
        assertEquals(List.of(30, 30), items.subList(1, 3).stream().map(GuiItemRenderState::x).toList());
        assertEquals(1f, opacity(items.get(2)));
        // The screen's draws were recorded as its areas.
        assertTrue(GuiAreaRecorder.screen().contains(new GuiArea(10, 10, 16, 16, GuiArea.Kind.DRAWN)));
    }

    @Test
    void pushedOpacitiesMultiplyAndAPopNeedsAPush() {
        ExampleHost host = ExampleHost.start(null);
        List<GuiItemRenderState> items = draw(host, () -> {
            // A pushed 0.5 times the render's 0.5 gives 0.25. The pop sits in finally so the stack
            // stays balanced even if the render throws.
            ItemOpacityRenderer.pushItemOpacity(0.5f);
            try {
                ItemOpacityRenderer.render(CURRENT[0], STACK, 0, 0, 0.5f);
            } finally {
                ItemOpacityRenderer.popItemOpacity();
            }
        });
        assertEquals(0.25f, opacity(items.getFirst()));
        // After the pop, the item opacity is back to 1.
        assertEquals(1f, GuiOpacity.items());
        // Popping with nothing pushed throws.
        assertThrows(IllegalStateException.class, ItemOpacityRenderer::popItemOpacity);
    }

    @Test
    void aFadedItemIsDrawnTranslucentAtItsOpacity() {
        ExampleHost host = ExampleHost.start(null);
        // A registered item is used so that a real item draw takes place.
        ItemStack gem = new ItemStack(BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("gui_test", "gem"), new Item()));
        draw(host, () -> ItemOpacityRenderer.render(CURRENT[0], gem, 10, 10, 0.5f));
        GuiRenderer.ItemDraw drawn = host.minecraft.guiRenderer().itemDraws().getFirst();
        assertEquals(0.5f, drawn.alpha());
        // A faded item uses a translucent render type, so its 0.5 alpha blends.
        assertEquals("entity_translucent_cull", drawn.renderType().name());
    }
}
