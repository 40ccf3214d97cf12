/*
 * Shows one config group's visible values and edits them through a staging map. Editors read
 * current(), which prefers a staged value over the stored one, and stage() removes the entry again
 * when the new value equals the stored one. initPopup lays out one row per value plus the footer
 * buttons, and mouseClicked adds the hit test for the color swatch. extractPopup draws labels,
 * change markers, swatches and tooltips around the widgets. done() rechecks every text field
 * before passing the staged map to StyledConfigScreen.apply and returning to the parent.
 */
package net.lannetra.coolcatcanvas.internal.client.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lannetra.coolcatcanvas.internal.client.gui.style.ConfigIcons;
import net.lannetra.coolcatcanvas.internal.client.gui.style.ConfigStyle;
import net.lannetra.coolcatcanvas.internal.client.gui.style.DropdownScreen;
import net.lannetra.coolcatcanvas.internal.client.gui.style.FlatButton;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyledEditBox;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyledPopup;
import net.lannetra.coolcatcanvas.internal.client.gui.style.ToggleSwitch;
import net.lannetra.coolcatcore.api.config.Config;
import net.lannetra.coolcatcore.api.config.ConfigGroup;
import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.lannetra.coolcatcore.api.config.ConfigValue;
import net.lannetra.coolcatcore.api.config.type.ColorType;
import net.lannetra.coolcatcore.api.config.type.ConfigTypes;
import net.lannetra.coolcatcore.api.config.type.EnumType;
import net.lannetra.coolcatcore.api.config.type.ValidationResult;
import net.lannetra.coolcatcore.internal.config.client.ClientConfigManager;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** One group of a config in a popup over the screen that asked for it (the whole config for an empty path):
 * a row per value with its editor — a switch, a dropdown, or a text field (with a swatch opening the color
 * picker for colors). Changes wait for Done, which applies them as the full screen does; "All settings"
 * opens the full screen at this group. */
final class CategoryPopup extends StyledPopup {
    /**
     * Panel width in pixels; the editor column takes the rightmost EDITOR pixels of the content
     * area.
     */
    private static final int WIDTH = 300;
    /**
     * Height of one value row; rows stack downward from contentTop() at this pitch.
     */
    private static final int ROW = 22;
    private static final int EDITOR = 120;
    /**
     * Editor widget height; editors sit (22 - 16) / 2 = 3 pixels down in their row, centering
     * them.
     */
    private static final int FIELD_HEIGHT = 16;

    private final Config config;
    private final ConfigGroup group;
    /**
     * Hidden values are dropped once, at construction, so an index into this list is the row index
     * for layout, clicks and drawing alike.
     */
    private final List<ConfigValue<?>> values;
    /**
     * Staged changes in staging order; a key is present only while its staged value differs from
     * the stored one.
     */
    private final Map<ConfigValue<?>, Object> pending = new LinkedHashMap<>();
    /**
     * Text fields only, keyed by value, so done() can revalidate their text.
     */
    private final Map<ConfigValue<?>, StyledEditBox> fields = new LinkedHashMap<>();

    private CategoryPopup(@Nullable Screen parent, Config config, ConfigGroup group, ConfigTheme theme) {
        // The root group shows only the config title; any other group appends " › " and its
        // display name.
        super(parent, group.isRoot() ? config.title() : config.title().copy().append(" › ").append(group.displayName()), theme);
        this.config = config;
        this.group = group;
        this.values = group.values().filter(value -> !value.isHidden()).toList();
    }

    /** The popup for the group at {@code path} ({@code "gui.color"} &c.); an empty path is the whole config. */
    static Screen create(@Nullable Screen parent, Config config, String path, ConfigTheme theme) {
        ConfigGroup group = config.root();
        if (!path.isEmpty()) {
            // Each dot-separated key goes one level down; every segment must name a child group,
            // or the cast fails.
            for (String key : path.split("\\.")) group = (ConfigGroup) group.child(key);
        }
        return new CategoryPopup(parent, config, group, theme);
    }

    private boolean editable(ConfigValue<?> value) {
        // Only LOCAL or REMOTE access allows editing, and only while the value is active; any
        // other access makes the row read-only.
        ClientConfigManager.Access access = ClientConfigManager.access(value.config());
        return (access == ClientConfigManager.Access.LOCAL || access == ClientConfigManager.Access.REMOTE) && value.isActive();
    }

    private Object current(ConfigValue<?> value) {
        Object changed = pending.get(value);
        // A value with no staged entry falls back to its stored value.
        return changed != null ? changed : value.getStored();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void stage(ConfigValue value, Object newValue) {
        // Compares with the type's own equality, so editing a value back to what is stored
        // unstages it and removes its marker.
        if (value.type().equals(value.getStored(), newValue)) pending.remove(value);
        else pending.put(value, newValue);
    }

    private int rowY(int index) {
        // Example: with contentTop() at 40, row 2 starts at 40 + 2 × 22 = 84.
        return contentTop() + index * ROW;
    }

    private int editorX() {
        // Editors are right-aligned: with contentLeft() at 10 and a content width of 280, the
        // column starts at 10 + 280 - 120 = 170.
        return contentLeft() + contentWidth() - EDITOR;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void initPopup() {
        // Height is 30 for the header, one ROW per value, then 8 + 26 + 12 for the footer; 3
        // values give 30 + 66 + 46 = 142.
        setPanel(WIDTH, 30 + values.size() * ROW + 8 + 26 + 12);
        // Cleared so the map holds only the boxes created in this pass, since the widgets are
        // created anew each time this runs.
        fields.clear();
        for (int i = 0; i < values.size(); i++) {
            ConfigValue value = values.get(i);
            int y = rowY(i) + (ROW - FIELD_HEIGHT) / 2;
            // Booleans get a switch, enums a dropdown button, and every other type, colors
            // included, a text field.
            if (value.type() == ConfigTypes.BOOLEAN) {
                // The switch reads current() on each draw and, when pressed, stages the negation
                // of the value it currently shows.
                ToggleSwitch toggle = addRenderableWidget(new ToggleSwitch(26, 12, () -> Boolean.TRUE.equals(current(value)),
                        button -> stage(value, !Boolean.TRUE.equals(current(value)))));
                // The 12-pixel switch sits 2 pixels below the 16-pixel editor line, which centers
                // it: (16 - 12) / 2 = 2.
                toggle.setPosition(editorX(), y + 2);
                toggle.active = editable(value);
            } else if (value.type() instanceof EnumType enumType) {
                // The button's label is taken from current() when the button is built; a pick from
                // the dropdown is staged through openDropdown.
                FlatButton dropdown = addRenderableWidget(new FlatButton(EDITOR, FIELD_HEIGHT,
                        enumType.displayName((Enum) current(value)), button -> openDropdown(value, enumType, button.getY())))
                        .withIcon(ConfigIcons.DOWN);
                dropdown.setPosition(editorX(), y);
                dropdown.active = editable(value);
            } else {
                int fieldX = editorX();
                // Colors leave 16 pixels for the swatch plus a 4-pixel gap at the column's left,
                // narrowing the field to 120 - 20 = 100.
                if (value.type() instanceof ColorType) fieldX += FIELD_HEIGHT + 4;
                StyledEditBox field = addRenderableWidget(new StyledEditBox(this.font, editorX() + EDITOR - fieldX, FIELD_HEIGHT,
                        value.displayName()));
                field.setPosition(fieldX, y);
                // Raises the length cap so that long formatted values are not cut off.
                field.setMaxLength(32767);
                // The text is set before the responder is attached, so filling in the initial text
                // stages nothing.
                field.setValue(value.type().format(current(value)));
                // Each edit is parsed and validated; invalid text marks the field but leaves the
                // last valid staged value in place.
                field.setResponder(text -> {
                    ValidationResult<?> result = parse(value, text);
                    field.setInvalid(result.isError());
                    if (!result.isError()) stage(value, result.value());
                });
                field.active = editable(value);
                fields.put(value, field);
            }
        }

        int buttonY = footerButtonY();
        // Done is the primary button at the right edge of the footer.
        FlatButton done = addRenderableWidget(FlatButton.of(CommonComponents.GUI_DONE, 70, button -> done())
                .style(FlatButton.Style.PRIMARY));
        done.setPosition(contentLeft() + contentWidth() - 70, buttonY);
        // Cancel goes through onClose and never calls apply, so staged changes are dropped.
        FlatButton cancel = addRenderableWidget(FlatButton.of(CommonComponents.GUI_CANCEL, 70, button -> onClose()));
        // Cancel sits 4 pixels left of Done: 144 = 70 + 4 + 70.
        cancel.setPosition(contentLeft() + contentWidth() - 144, buttonY);
        // Opens the full screen for this config at this group's path, or at the top for the root,
        // keeping the same parent; changes staged here are not carried over.
        FlatButton all = addRenderableWidget(FlatButton.of(
                Component.translatableWithFallback("coolcatlib.config.screen.all_settings", "All settings"), 80,
                button -> minecraft.setScreen(new StyledConfigScreen(parent, config.title(), theme, List.of(config),
                        group.isRoot() ? null : group.path()))));
        all.setPosition(contentLeft(), buttonY);
    }

    private static <T> ValidationResult<T> parse(ConfigValue<T> value, String text) {
        // The text is parsed by the type, then checked by the value's own validate through then.
        return value.type().parse(text).then(value::validate);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <E extends Enum<E>> void openDropdown(ConfigValue value, EnumType<E> type, int y) {
        // The dropdown opens as its own screen with this popup as parent, laid over the editor
        // column at the button's y; the picked constant is staged.
        minecraft.setScreen(new DropdownScreen<>(this, editorX(), y, EDITOR, FIELD_HEIGHT, type.constants(),
                (E) current(value), type::displayName, type::description, picked -> stage(value, picked)));
    }

    /** Applies the changes — unless a field holds text its value refuses, which is shown instead. */
    private void done() {
        // Only text fields are rechecked, because switch, dropdown and picker changes are staged
        // from values that are already valid.
        for (Map.Entry<ConfigValue<?>, StyledEditBox> entry : fields.entrySet()) {
            ValidationResult<?> result = parse(entry.getKey(), entry.getValue().getValue());
            if (result.isError()) {
                // Only the first invalid field is reported, and the popup stays open with nothing
                // applied.
                result.message().ifPresent(message -> ClientConfigManager.toast(entry.getKey().displayName(), message));
                return;
            }
        }
        // An empty map skips apply, so Done with no changes writes nothing.
        if (!pending.isEmpty()) StyledConfigScreen.apply(pending);
        pending.clear();
        minecraft.setScreen(parent);
    }

    /** A click on a color's swatch opens the color picker. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first; the swatch test below runs only for clicks that no widget
        // took.
        if (super.mouseClicked(event, doubleClick)) return true;
        for (int i = 0; i < values.size(); i++) {
            ConfigValue value = values.get(i);
            int top = rowY(i) + (ROW - FIELD_HEIGHT) / 2;
            // Left button only, inside the 16×16 swatch at the start of the editor column;
            // read-only values ignore the click.
            if (value.type() instanceof ColorType color && editable(value) && event.button() == 0
                    && event.x() >= editorX() && event.x() < editorX() + FIELD_HEIGHT && event.y() >= top && event.y() < top + FIELD_HEIGHT) {
                // The cast takes color values to be held as Integer; the picked color goes through
                // the type's validate before it is staged.
                minecraft.setScreen(new ColorPickerPopup(this, theme, value.displayName(), (Integer) current(value),
                        color.hasAlpha(), picked -> stage(value, color.validate(picked).value())));
                return true;
            }
        }
        return false;
    }

    @Override
    protected void extractPopup(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < values.size(); i++) {
            ConfigValue<?> value = values.get(i);
            int y = rowY(i);
            // A 2-pixel accent bar at the row's left edge, inset 5 pixels top and bottom, marks a
            // staged change.
            if (pending.containsKey(value)) ConfigStyle.rect(graphics, contentLeft(), y + 5, 2, ROW - 10, ConfigStyle.accent());
            // The label is centered for an 8-pixel text line, (22 - 8) / 2 = 7 pixels into the
            // row; it starts 6 pixels in and is clipped to end 6 pixels before the editor column.
            ConfigStyle.text(graphics, font, value.displayName(), contentLeft() + 6, y + (ROW - 8) / 2,
                    editorX() - contentLeft() - 12, value.isActive() ? ConfigStyle.colors().text() : ConfigStyle.colors().textMuted());
            if (value.type() instanceof ColorType) {
                int top = y + (ROW - FIELD_HEIGHT) / 2;
                ConfigStyle.rect(graphics, editorX(), top, FIELD_HEIGHT, FIELD_HEIGHT, ConfigStyle.colors().fieldBorder());
                // The border square is drawn first and the color filled 1 pixel inside it, with
                // the alpha byte forced opaque so translucent colors still show.
                graphics.fill(editorX() + 1, top + 1, editorX() + FIELD_HEIGHT - 1, top + FIELD_HEIGHT - 1, 0xFF000000 | (Integer) current(value));
            }
            // The tooltip appears only while hovering the label area of a row that has a comment,
            // with the comment lines joined by newlines.
            if (!value.comment().isEmpty() && mouseY >= y && mouseY < y + ROW && mouseX >= contentLeft() && mouseX < editorX()) {
                graphics.setTooltipForNextFrame(Component.literal(String.join("\n", value.comment())), mouseX, mouseY);
            }
        }
    }
}
