/*
 * Tests the category popup of the built-in config screens. It builds a client config with a
 * top-level "other" value and a "hud" group holding an integer scale limited to 1-4 and a boolean
 * shown. It opens the popup for "client.hud", checks that only the group's entries are shown, that
 * Done refuses out-of-range text, and that a valid edit plus a toggle are saved when Done closes
 * the popup. The helpers find a child widget by type, click a widget's centre and find the Done
 * button.
 */
package net.lannetra.coolcatcanvas.internal.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.gui.style.FlatButton;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyledEditBox;
import net.lannetra.coolcatcanvas.internal.client.gui.style.ToggleSwitch;
import net.lannetra.coolcatcore.api.config.Config;
import net.lannetra.coolcatcore.api.config.ConfigScope;
import net.lannetra.coolcatcore.api.config.ConfigValue;
import net.lannetra.coolcatcore.api.config.type.ConfigTypes;
import net.lannetra.example.ExampleHost;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;

import org.junit.jupiter.api.Test;

class CategoryPopupTest {
    private static <T> T widget(Screen screen, Class<T> type) {
        // First child of the given type; throws when there is none.
        return screen.children().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    private static void click(ExampleHost host, AbstractWidget widget) {
        // Renders a frame before reading the widget's bounds, then presses and releases button 0
        // at its centre.
        host.frame();
        double x = widget.getX() + widget.getWidth() / 2.0;
        double y = widget.getY() + widget.getHeight() / 2.0;
        host.minecraft.screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
        // The release is sent only if the click left a screen open, since Done closes the popup.
        if (host.minecraft.screen != null) host.minecraft.screen.mouseReleased(new MouseButtonEvent(x, y, 0));
    }

    private static FlatButton done(Screen screen) {
        return screen.children().stream().filter(FlatButton.class::isInstance).map(FlatButton.class::cast)
                .filter(button -> button.getMessage() == CommonComponents.GUI_DONE).findFirst().orElseThrow();
    }

    @Test
    void aCategoryPopupEditsOnlyItsGroupAndKeepsDoneFromRefusedText() {
        ExampleHost host = ExampleHost.start(null);
        Config.Builder builder = Config.builder("gui_test_popup", "client", ConfigScope.CLIENT);
        // Outside the hud group, so it must not appear in the popup.
        builder.define("other", ConfigTypes.BOOLEAN, false).build();
        builder.push("hud");
        ConfigValue<Integer> scale = builder.define("scale", ConfigTypes.intRange(1, 4), 2).build();
        ConfigValue<Boolean> shown = builder.define("shown", ConfigTypes.BOOLEAN, true).build();
        builder.pop();
        Config config = builder.build();
        BuiltInConfigScreens screens = new BuiltInConfigScreens();
        // An unknown category gives no popup.
        assertNull(screens.categoryPopup(null, config, "none", null));

        host.minecraft.setScreen(screens.categoryPopup(null, "gui_test_popup", "client.hud"));
        Screen popup = host.minecraft.screen;
        assertInstanceOf(CategoryPopup.class, popup);
        host.frame();
        List<String> texts = host.minecraft.lastGui().texts();
        assertTrue(texts.contains(scale.displayName().getString()), texts.toString());
        assertFalse(texts.contains("Other"), texts.toString());

        StyledEditBox field = widget(popup, StyledEditBox.class);
        // 9 is outside 1-4, so Done leaves the popup open.
        field.setValue("9");
        click(host, done(popup));
        assertEquals(popup, host.minecraft.screen);
        // 3 is in range and the toggle turns shown from true to false, so Done closes the popup
        // and both values are saved.
        field.setValue("3");
        click(host, widget(popup, ToggleSwitch.class));
        click(host, done(popup));
        assertNull(host.minecraft.screen);
        assertEquals(3, scale.get());
        assertFalse(shown.get());
    }
}
