/*
 * Shows a scene viewport through a widget on a screen, then checks the drawn texture and the mouse
 * controls. The widget is added in the screen's init, and two frames pass before the last drawn
 * quad carries the viewport's texture. A click and drag turns the viewport's yaw, and a scroll
 * scales its zoom. The screen is cleared before the viewport is closed.
 */
package net.lannetra.coolcatcanvas.api.client.gui.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.BufferUploader;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.coolcatcanvas.internal.client.viewport.SceneViewportManager;
import net.lannetra.example.ExampleHost;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

class SceneViewportWidgetTest {
    @Test
    void theWidgetShowsItsViewportsTextureAndTurnsAndZoomsIt() {
        ExampleHost host = ExampleHost.start(null);
        // A 64 by 64 viewport holding a single block at the origin.
        SceneViewport viewport = SceneViewport.create(ResourceLocation.fromNamespaceAndPath("gui_test", "widget"), 64, 64)
                .block(BlockPos.ZERO, new Block().defaultBlockState());
        // The widget covers x 10 to 74 and y 20 to 84, so the mouse events below land inside it.
        SceneViewportWidget widget = new SceneViewportWidget(10, 20, 64, 64, viewport);
        host.minecraft.setScreen(new Screen(Component.literal("viewport")) {
            @Override
            protected void init() {
                addRenderableWidget(widget);
            }
        });
        // The first frame shows the widget, which asks for the viewport; the next one draws and shows it.
        host.frame();
        host.frame();
        // The newest draw is the widget's picture of the viewport, so its texture must be the one
        // the viewport manager holds for it.
        BufferUploader.Draw shown = BufferUploader.drawn().getLast();
        assertEquals(SceneViewportManager.textureId(viewport), shown.texture());
        // Four vertices mean the viewport is shown as one quad.
        assertEquals(4, shown.mesh().vertexCount());

        Screen screen = host.minecraft.screen;
        float yaw = viewport.yaw();
        // The drag needs a press first; without the click the widget would not take the drag.
        screen.mouseClicked(new MouseButtonEvent(40, 50, 0), false);
        screen.mouseDragged(new MouseButtonEvent(45, 50, 0), 5, 0);
        // Five pixels of horizontal drag turn the yaw by 6 degrees, that is 1.2 per pixel.
        assertEquals(yaw + 6, viewport.yaw(), 1e-4);
        float zoom = viewport.zoom();
        screen.mouseScrolled(40, 50, 0, 1);
        // One scroll step up multiplies the zoom by 1.15.
        assertEquals(zoom * 1.15f, viewport.zoom(), 1e-4);

        host.minecraft.setScreen(null);
        viewport.close();
    }
}
