/*
 * Drives the styled config screens in a running example host with clicks, key presses and typed
 * characters, then checks the in-memory config values and the written file. The helpers find
 * screen positions from the last rendered frame. drawn renders a frame and finds where a text
 * landed, and clickEditor uses that to click near the right edge of a value's row. Each test
 * starts its own host and stores it in the static host field that every helper reads, so a helper
 * only works once the current test has set it.
 */
package net.lannetra.coolcatcanvas.internal.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;

import net.lannetra.coolcatcanvas.internal.client.gui.style.DropdownScreen;
import net.lannetra.coolcatcanvas.internal.client.gui.style.FlatButton;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyledEditBox;
import net.lannetra.coolcatcore.api.config.Config;
import net.lannetra.coolcatcore.api.config.ConfigScope;
import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.lannetra.coolcatcore.api.config.ConfigValue;
import net.lannetra.coolcatcore.api.config.client.ConfigScreens;
import net.lannetra.coolcatcore.api.config.type.ConfigTypes;
import net.lannetra.coolcatcore.internal.config.ConfigImpl;
import net.lannetra.example.ExampleHost;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class StyledConfigScreenTest {
    /**
     * Values for the enum-typed option; the dropdown test picks the LARGE entry by its drawn label
     * "Large".
     */
    enum Size { SMALL, LARGE }

    /**
     * Shared by all helpers and replaced at the start of each test, so helpers always act on the
     * newest host.
     */
    private static ExampleHost host;

    private static Screen screen() {
        return host.minecraft.screen;
    }

    /** Where {@code text} was drawn in the last frame. */
    private static GuiTextRenderState drawn(String text) {
        // A frame is rendered first so the positions match the screen's current state. Only the
        // first text that matches is returned, and the failure message lists every text drawn,
        // which shows what the screen held instead.
        host.frame();
        return host.minecraft.lastGui().drawn().stream().filter(GuiTextRenderState.class::isInstance)
                .map(GuiTextRenderState.class::cast).filter(state -> state.text().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError(text + " not drawn in " + host.minecraft.lastGui().texts()));
    }

    private static void click(double x, double y) {
        // Renders a frame first so the screen's layout matches the positions being clicked.
        host.frame();
        screen().mouseClicked(new MouseButtonEvent(x, y, 0), false);
        // A click can close the screen, as Done does, so the release is sent only if a screen is
        // still open.
        if (screen() != null) screen().mouseReleased(new MouseButtonEvent(x, y, 0));
    }

    /** Clicks the editor of the row showing {@code value}, at the right of its row. */
    private static void clickEditor(ConfigValue<?> value) {
        // The x is 20 pixels from the right of the GUI, and the y is 6 below the top of the row's
        // name. For example, a name drawn at y 40 gets a click at y 46, inside that row.
        click(host.minecraft.guiWidth - 20, drawn(value.displayName().getString()).y() + 6);
    }

    private static void type(String text) {
        // Each character goes to whichever screen is current, as its own event.
        text.chars().forEach(c -> screen().charTyped(new CharacterEvent(c)));
    }

    private static void press(int key) {
        screen().keyPressed(new KeyEvent(key));
    }

    private static void clickButton(Component label) {
        // Only FlatButton children are matched, by label text, and the first match is clicked at
        // its centre. For example, a button at x 100 and width 50 is clicked at x 125.
        for (GuiEventListener child : screen().children()) {
            if (child instanceof FlatButton button && button.getMessage().getString().equals(label.getString())) {
                click(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0);
                return;
            }
        }
        throw new AssertionError("no button " + label.getString());
    }

    @Test
    void aValueEditedOnTheModsConfigScreenIsSavedWithDone() throws IOException {
        host = ExampleHost.start(null);
        Config.Builder builder = Config.builder("gui_test", "client", ConfigScope.CLIENT);
        ConfigValue<Boolean> enabled = builder.define("enabled", ConfigTypes.BOOLEAN, false).build();
        ConfigValue<Integer> count = builder.define("count", ConfigTypes.intRange(1, 10), 5).build();
        ConfigValue<Size> size = builder.define("size", ConfigTypes.enumOf(Size.class), Size.SMALL).build();
        Config config = builder.build();

        host.minecraft.setScreen(ConfigScreens.create(null, "gui_test"));
        assertInstanceOf(StyledConfigScreen.class, screen());
        // Clicking the boolean's editor flips it, which shows after Done as true.
        clickEditor(enabled);
        clickEditor(count);
        // The default 5 is one character, so one backspace empties the box before 8 is typed.
        press(GLFW.GLFW_KEY_BACKSPACE);
        type("8");
        press(GLFW.GLFW_KEY_ENTER);
        clickEditor(size);
        // The enum editor opens a dropdown as its own screen.
        assertInstanceOf(DropdownScreen.class, screen());
        GuiTextRenderState large = drawn("Large");
        // Clicks 2 pixels below the top of the "Large" label so the click lands on that option.
        click(large.x(), large.y() + 2);
        assertInstanceOf(StyledConfigScreen.class, screen());
        // Nothing is saved before Done.
        assertFalse(enabled.get());
        clickButton(CommonComponents.GUI_DONE);

        assertNull(screen());
        assertTrue(enabled.get());
        assertEquals(8, count.get());
        assertEquals(Size.LARGE, size.get());
        // The file path comes from ConfigImpl, so the handle returned by the builder is cast. Only
        // count and enabled are checked in the file.
        JsonObject file = JsonParser.parseString(Files.readString(((ConfigImpl) config).file())).getAsJsonObject();
        assertEquals(8, file.get("count").getAsInt());
        assertTrue(file.get("enabled").getAsBoolean());
    }

    @Test
    void refusedTextIsNeitherKeptNorSavedAndUnsavedChangesAskBeforeClosing() {
        host = ExampleHost.start(null);
        Config.Builder builder = Config.builder("gui_test_refused", "client", ConfigScope.CLIENT);
        // The range 1 to 10 makes the typed 99 a refused value.
        ConfigValue<Integer> count = builder.define("count", ConfigTypes.intRange(1, 10), 5).build();
        ConfigValue<Boolean> enabled = builder.define("enabled", ConfigTypes.BOOLEAN, false).build();
        builder.build();

        host.minecraft.setScreen(ConfigScreens.create(null, "gui_test_refused"));
        clickEditor(count);
        // Kept so the test can check that Enter on refused text leaves this same box focused.
        StyledEditBox editor = (StyledEditBox) screen().getFocused();
        press(GLFW.GLFW_KEY_BACKSPACE);
        type("99");
        press(GLFW.GLFW_KEY_ENTER);
        // The box stays open with the refused text; clicking elsewhere drops it.
        assertEquals(editor, screen().getFocused());
        // Flips enabled, which leaves an unsaved change for Escape to ask about.
        clickEditor(enabled);
        press(GLFW.GLFW_KEY_ESCAPE);
        // Escape with a pending change shows a confirmation instead of closing.
        assertEquals("Discard changes?", drawn("Discard changes?").text());
        clickButton(CommonComponents.GUI_CANCEL);
        // Cancel on the prompt returns to the config screen with the pending toggle still held.
        assertInstanceOf(StyledConfigScreen.class, screen());
        clickButton(CommonComponents.GUI_DONE);
        // The refused 99 was never kept, so count keeps its default 5, while the toggle was saved
        // by Done.
        assertEquals(5, count.get());
        assertTrue(enabled.get());
    }

    @Test
    void theColorPickerKeepsItsHexFieldAndSlidersInStep() {
        host = ExampleHost.start(null);
        // A one-element array, because the callback lambda cannot assign a local variable.
        int[] picked = {0};
        host.minecraft.setScreen(new ColorPickerPopup(null, ConfigTheme.DEFAULT, Component.literal("Tint"), 0x336699, false,
                color -> picked[0] = color));
        StyledEditBox hex = screen().children().stream().filter(StyledEditBox.class::isInstance)
                .map(StyledEditBox.class::cast).findFirst().orElseThrow();
        // The field shows the starting colour 0x336699 as # and six hex digits.
        assertEquals("#336699", hex.getValue());
        // Five digits make an incomplete value. The full value set next is the one the sliders
        // follow, as the later #00B2C3 shows.
        hex.setValue("#12345");
        hex.setValue("#A1B2C3");
        // The red slider's left end is red 0.
        GuiTextRenderState red = drawn("R");
        // Clicks 10 pixels right of the R label on its row, at the slider's left end. Red becomes
        // 0, so #A1B2C3 turns into #00B2C3.
        click(red.x() + 10, red.y());
        assertEquals("#00B2C3", hex.getValue());
        // 0xB2 is 178, so the green value must be drawn on the same row as the G label.
        assertEquals(drawn("G").y(), drawn("178").y());
        clickButton(CommonComponents.GUI_DONE);
        // The callback receives the colour with full alpha added: 0x00B2C3 becomes 0xFF00B2C3.
        assertEquals(0xFF00B2C3, picked[0]);
    }

    @Test
    void theModListListsAModsConfigs() {
        host = ExampleHost.start(null);
        Config.Builder builder = Config.builder("gui_test_list", "client", ConfigScope.CLIENT);
        ConfigValue<Boolean> listed = builder.define("listed_in_the_mod_list", ConfigTypes.BOOLEAN, false).build();
        builder.build();

        host.minecraft.setScreen(ConfigScreens.createModList(null));
        // The first edit box on the mod list gets the option's name as text, and the option's
        // display name must still be drawn.
        screen().children().stream().filter(StyledEditBox.class::isInstance).map(StyledEditBox.class::cast)
                .findFirst().orElseThrow().setValue("listed in the mod list");
        assertEquals(listed.displayName().getString(), drawn(listed.displayName().getString()).text());
        // Closes the screen so nothing is left open afterwards.
        host.minecraft.setScreen(null);
    }
}
