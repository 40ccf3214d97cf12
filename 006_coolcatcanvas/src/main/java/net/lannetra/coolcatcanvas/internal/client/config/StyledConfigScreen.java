/*
 * Edits one or more configs in a two-panel screen, with sections on the left and the settings of
 * the chosen section on the right. The constructor builds the section list once: each config gets
 * a General section for its root-level values, plus one section per visible top-level group. The
 * right panel lists either the selected section's lines or, while the search box has text, the
 * matching values of every config. Edits are only staged in the pending map, compared against each
 * value's stored value. The Done button calls save, which hands them to the static apply to be
 * written locally or sent to the server. Each frame rebuilds navRows and entryRows with scroll
 * offsets applied, and mouseClicked hit-tests against those lists, so clicks always follow the
 * layout drawn last. The single open text editor is tracked by editor and editing, and a slider
 * drag is tracked by sliding, slideX and slideWidth from press through drag to release.
 */
package net.lannetra.coolcatcanvas.internal.client.config;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lannetra.coolcatcanvas.internal.client.gui.style.ConfigIcons;
import net.lannetra.coolcatcanvas.internal.client.gui.style.ConfigStyle;
import net.lannetra.coolcatcanvas.internal.client.gui.style.ConfirmPopup;
import net.lannetra.coolcatcanvas.internal.client.gui.style.DropdownScreen;
import net.lannetra.coolcatcanvas.internal.client.gui.style.FlatButton;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyledEditBox;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyledScreen;
import net.lannetra.coolcatcore.api.config.Config;
import net.lannetra.coolcatcore.api.config.ConfigGroup;
import net.lannetra.coolcatcore.api.config.ConfigNode;
import net.lannetra.coolcatcore.api.config.ConfigScope;
import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.lannetra.coolcatcore.api.config.ConfigValue;
import net.lannetra.coolcatcore.api.config.RestartRequirement;
import net.lannetra.coolcatcore.api.config.type.ColorType;
import net.lannetra.coolcatcore.api.config.type.ConfigTypes;
import net.lannetra.coolcatcore.api.config.type.EnumType;
import net.lannetra.coolcatcore.api.config.type.NumberType;
import net.lannetra.coolcatcore.api.config.type.ValidationResult;
import net.lannetra.coolcatcore.internal.config.ConfigImpl;
import net.lannetra.coolcatcore.internal.config.ConfigValueImpl;
import net.lannetra.coolcatcore.internal.config.client.ClientConfigManager;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** A config editor with a category list on the left and the selected category's settings on the right. */
public final class StyledConfigScreen extends StyledScreen {
    /**
     * Row heights in pixels. The same constants feed drawing, the content-height sums that clamp
     * scrolling, and the hit tests in mouseClicked, so changing one keeps all three consistent.
     */
    private static final int ROW = 26;
    private static final int NAV_ROW = 18;
    private static final int HEADER = 18;
    private static final int PANEL_TITLE = 18;
    private static final int TOGGLE_WIDTH = 26;
    private static final int ICON_BUTTON = 14;
    private static final int FIELD_HEIGHT = 16;

    /**
     * Screen restored on Done, Cancel or Discard. When it is null, isPauseScreen reports true.
     */
    @Nullable private final Screen parent;
    /**
     * Immutable copy. Its order decides the order of sections and nav headers, and its first entry
     * is the only config the constructor's path lookup searches.
     */
    private final List<Config> configs;
    private final List<Section> sections = new ArrayList<>();
    /**
     * Staged edits keyed by value. stage removes an entry once it equals the stored value again,
     * so a non-empty map means a real difference from what is stored. That is what enables Undo
     * and triggers the discard prompt. Insertion order is kept, so apply processes changes in the
     * order they were made.
     */
    private final Map<ConfigValue<?>, Object> pending = new LinkedHashMap<>();

    /**
     * Stays null only when no config produced any section.
     */
    private Section selected;
    private StyledEditBox search;
    private FlatButton resetPage;
    private FlatButton undo;

    /**
     * Lowercased and trimmed search text. When it is non-empty, lines() switches to search results
     * across all configs.
     */
    private String filter = "";
    /**
     * Pixel offsets that mouseScrolled may push out of range. extractNav and extractList clamp
     * them every frame before drawing.
     */
    private double navScroll;
    private double listScroll;

    /**
     * Text box added as a widget while a value is being typed into. It is set together with
     * editing in startEditing and cleared together with it in closeEditor.
     */
    @Nullable private StyledEditBox editor;
    @Nullable private ConfigValue<?> editing;
    /**
     * Value whose slider is being dragged. slideX and slideWidth are captured on the press so that
     * drags need no row lookup.
     */
    @Nullable private ConfigValue<?> sliding;
    private int slideX;
    /**
     * Non-zero start value. slide also guards its divisor with Math.max(1, slideWidth - 4).
     */
    private int slideWidth = 1;

    /**
     * Rebuilt on every frame by the extract methods and read by mouseClicked. Before the first
     * frame both lists are empty, so clicks hit nothing.
     */
    private final List<NavRow> navRows = new ArrayList<>();
    private final List<EntryRow> entryRows = new ArrayList<>();

    /**
     * Selects the first section, unless path names a group of the first config. A path matches a
     * non-general section when it equals that section's group path or starts with it followed by a
     * dot. For example, "render.fog.distance" selects the "render" section, while "renderer" does
     * not, because of the dot. If nothing matches, the first section stays selected.
     */
    public StyledConfigScreen(@Nullable Screen parent, Component title, ConfigTheme theme,
                              List<Config> configs, @Nullable String path) {
        super(title, theme);
        this.parent = parent;
        this.configs = List.copyOf(configs);

        for (Config config : this.configs) addSections(config);
        selected = sections.isEmpty() ? null : sections.getFirst();

        // The empty check must come first, because getFirst on an empty list throws.
        if (path == null || this.configs.isEmpty()) return;
        for (Section section : sections) {
            if (section.config == this.configs.getFirst() && !section.general
                    && (path.equals(section.group.path()) || path.startsWith(section.group.path() + "."))) {
                selected = section;
                return;
            }
        }
    }

    /**
     * A General section is added only if the root has at least one visible direct value. A
     * top-level group gets its own section only if the group is visible and at least one value
     * from its values() stream is visible, so empty or fully hidden groups never appear in the
     * nav.
     */
    private void addSections(Config config) {
        ConfigGroup root = config.root();
        if (root.children().stream().anyMatch(child -> child instanceof ConfigValue<?> value && !value.isHidden())) {
            sections.add(new Section(config, root, true));
        }
        for (ConfigNode child : root.children()) {
            if (child instanceof ConfigGroup group && !group.isHidden() && group.values().anyMatch(value -> !value.isHidden())) {
                sections.add(new Section(config, group, false));
            }
        }
    }

    @Override
    @Nullable
    protected Screen parentScreen() {
        return parent;
    }

    private int navX() {
        return frameLeft();
    }

    /**
     * The nav takes 30% of the frame minus the 6 px gap, clamped to 110..190. For a frame 400
     * wide: 394 * 3 / 10 = 118. For a frame 800 wide: 238 is clamped to 190.
     */
    private int navWidth() {
        return Mth.clamp((frameWidth() - 6) * 3 / 10, 110, 190);
    }

    /**
     * The list panel starts 6 px to the right of the nav and takes the rest of the frame width.
     */
    private int listX() {
        return navX() + navWidth() + 6;
    }

    private int listWidth() {
        return frameWidth() - navWidth() - 6;
    }

    /**
     * Both panels share this vertical band for rows, scissoring and click handling. It lies below
     * the panel title strip and 4 px above the body's bottom.
     */
    private int listTop() {
        return bodyTop() + PANEL_TITLE;
    }

    private int listBottom() {
        return bodyBottom() - 4;
    }

    /**
     * Runs whenever widgets are added afresh, so any open editor reference is dropped here rather
     * than kept pointing at a box from the previous layout.
     */
    @Override
    protected void init() {
        editor = null;
        editing = null;
        int barY = barWidgetY(topBarY());
        int right = frameLeft() + frameWidth() - 4;

        addModeToggle(right - 20);
        int searchWidth = Math.min(160, frameWidth() / 3);
        search = addRenderableWidget(new StyledEditBox(this.font, searchWidth, 20, Component.translatableWithFallback("coolcatlib.config.screen.search", "Search")));
        search.setPosition(right - 24 - searchWidth, barY);
        search.setPlaceholder(Component.translatableWithFallback("coolcatlib.config.screen.search.hint", "Search settings…").withStyle(ChatFormatting.GRAY));
        // The previous filter is restored before the responder is attached, so restoring it does
        // not reset listScroll.
        search.setValue(filter);
        search.setResponder(value -> {
            // Stored lowercase so that matches can compare case-insensitively. Any change to the
            // text jumps the list back to the top.
            this.filter = value.toLowerCase(Locale.ROOT).trim();
            listScroll = 0;
        });

        int bottomY = barWidgetY(bottomBarY());
        int x = frameLeft() + 4;

        // Resets only what lines() currently shows: the selected section, or the search results
        // while filtering.
        resetPage = addRenderableWidget(FlatButton.of(Component.translatableWithFallback("coolcatlib.config.screen.reset_page", "Reset Page"), 84, button -> resetShown())
                .style(FlatButton.Style.DANGER)
                .tooltip(Component.translatableWithFallback("coolcatlib.config.screen.reset_page.tooltip", "Set every setting shown back to its default")));
        resetPage.setPosition(x, bottomY);
        x += 88;
        // Clears the staged changes only. Text still being typed in an open editor is not part of
        // pending until it is committed.
        undo = addRenderableWidget(FlatButton.of(Component.translatableWithFallback("coolcatlib.config.screen.undo", "Undo Changes"), 104, button -> pending.clear())
                .withIcon(ConfigIcons.UNDO)
                .tooltip(Component.translatableWithFallback("coolcatlib.config.screen.undo.tooltip", "Forget the changes made since opening")));
        undo.setPosition(x, bottomY);

        // save first tries to commit the open editor. If that text fails to parse, it is dropped
        // with a toast, and the remaining staged changes are still applied before leaving.
        FlatButton done = addRenderableWidget(FlatButton.of(CommonComponents.GUI_DONE, 70, button -> {
            save();
            minecraft.setScreen(parent);
        }).style(FlatButton.Style.PRIMARY));
        done.setPosition(right - 70, bottomY);

        // Goes through onClose, so unsaved changes still prompt before leaving.
        FlatButton cancel = addRenderableWidget(FlatButton.of(CommonComponents.GUI_CANCEL, 70, button -> onClose()));
        cancel.setPosition(right - 144, bottomY);
    }

    /**
     * Any uncommitted editor text is discarded first. If nothing is staged, the screen leaves at
     * once. Otherwise a popup asks first: true returns to the parent and loses the changes, and
     * false reopens this same instance with pending intact.
     */
    @Override
    public void onClose() {
        cancelEditing();
        if (pending.isEmpty()) {
            minecraft.setScreen(parent);
            return;
        }
        // Unsaved changes: ask before throwing them away.
        minecraft.setScreen(new ConfirmPopup(this, theme,
                Component.translatableWithFallback("coolcatlib.config.screen.discard.title", "Discard changes?"),
                Component.translatableWithFallback("coolcatlib.config.screen.discard", "The changes you made haven't been saved. Press Done to save them."),
                Component.translatableWithFallback("coolcatlib.config.screen.discard.yes", "Discard"),
                true,
                discard -> minecraft.setScreen(discard ? parent : this)));
    }

    /**
     * Pauses when opened without a parent, and otherwise follows whatever the parent screen does.
     */
    @Override
    public boolean isPauseScreen() {
        return parent == null || parent.isPauseScreen();
    }

    private ClientConfigManager.Access access(Config config) {
        return ClientConfigManager.access(config);
    }

    /**
     * Only LOCAL and REMOTE access allow edits, and only for active values. Values of READ_ONLY or
     * UNAVAILABLE configs, and inactive values, are drawn locked, and clicks on them are
     * swallowed.
     */
    private boolean editable(ConfigValue<?> value) {
        ClientConfigManager.Access access = access(value.config());
        return (access == ClientConfigManager.Access.LOCAL || access == ClientConfigManager.Access.REMOTE) && value.isActive();
    }

    /**
     * A staged value takes precedence over the stored one, so every row, reset check and editor
     * shows the edited state.
     */
    private Object current(ConfigValue<?> value) {
        Object changed = pending.get(value);
        return changed != null ? changed : value.getStored();
    }

    /**
     * Equality comes from the value's type, not from Object.equals. Staging the stored value again
     * removes the entry, so toggling a switch twice leaves nothing pending.
     */
    private void stage(ConfigValue<?> value, Object newValue) {
        if (same(value, value.getStored(), newValue)) pending.remove(value);
        else pending.put(value, newValue);
    }

    /**
     * Header lines have no value and are skipped. Non-editable values are left alone, and each
     * other value is staged at its default.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void resetShown() {
        for (Line line : lines()) {
            if (line.value == null || !editable(line.value)) continue;
            ConfigValue value = line.value;
            stage(value, value.getDefault());
        }
    }

    /**
     * Does nothing when nothing is staged after the commit attempt. pending is cleared only after
     * apply returns.
     */
    private void save() {
        commitEditing();
        if (pending.isEmpty()) return;
        apply(pending);
        pending.clear();
    }

    /**
     * Static so it can be called with any map of staged changes. Changes are first grouped by
     * config while keeping their order, because each config is written or sent as one batch.
     */
    static void apply(Map<ConfigValue<?>, Object> pending) {
        // The strongest restart requirement among the applied values decides which toast is shown.
        RestartRequirement restart = RestartRequirement.NONE;
        Map<Config, Map<ConfigValue<?>, Object>> byConfig = new java.util.LinkedHashMap<>();
        pending.forEach((value, newValue) -> byConfig.computeIfAbsent(value.config(), c -> new java.util.LinkedHashMap<>()).put(value, newValue));

        for (Map.Entry<Config, Map<ConfigValue<?>, Object>> entry : byConfig.entrySet()) {
            // Configs that are not ConfigImpl are skipped entirely and add nothing to the restart
            // tally.
            if (!(entry.getKey() instanceof ConfigImpl config)) continue;
            switch (ClientConfigManager.access(config)) {
                case LOCAL -> {
                    // Local configs apply the whole batch and then save, so the file is written
                    // once per config.
                    Map<ConfigValueImpl<?>, Object> changes = new java.util.LinkedHashMap<>();
                    entry.getValue().forEach((value, newValue) -> changes.put((ConfigValueImpl<?>) value, newValue));
                    config.applyChanges(changes);
                    config.save();
                }
                case REMOTE -> {
                    // Remote configs receive one JSON object keyed by each value's path, holding
                    // its encoded new value, and send it in a single update.
                    JsonObject changes = new JsonObject();
                    entry.getValue().forEach((value, newValue) -> changes.add(value.path(), ((ConfigValueImpl) value).encodeUnchecked(newValue)));
                    ClientConfigManager.sendUpdate(config, changes);
                }
                // This continue targets the enclosing loop, so read-only or unavailable configs
                // contribute nothing to the restart requirement.
                case READ_ONLY, UNAVAILABLE -> { continue; }
                default -> {}
            }
            // Only values that were actually applied or sent raise the restart level. Taking the
            // max means a single GAME value outranks any number of WORLD values.
            for (ConfigValue<?> value : entry.getValue().keySet()) {
                // Values of a startup-scoped config only take effect after restarting the game.
                RestartRequirement needed = value.config().scope() == ConfigScope.STARTUP
                        ? RestartRequirement.GAME : value.restartRequirement();
                restart = restart.max(needed);
            }
        }
        // The game-restart toast always shows. The rejoin-world toast appears only while a level
        // is loaded.
        if (restart == RestartRequirement.GAME) {
            ClientConfigManager.toast(
                    Component.translatableWithFallback("coolcatlib.config.screen.restart.title", "Restart needed"),
                    Component.translatableWithFallback("coolcatlib.config.screen.restart.game", "Some changes apply after restarting the game"));
        } else if (restart == RestartRequirement.WORLD && Minecraft.getInstance().level != null) {
            ClientConfigManager.toast(
                    Component.translatableWithFallback("coolcatlib.config.screen.restart.title", "Restart needed"),
                    Component.translatableWithFallback("coolcatlib.config.screen.restart.world", "Some changes apply after rejoining the world"));
        }
    }

    /**
     * In search mode the lines are flat at depth 0 and span all configs. A header is inserted
     * whenever a match's parent group differs from the previous match's group, so a group whose
     * values come out of order gets a header for each run of them.
     */
    private List<Line> lines() {
        List<Line> lines = new ArrayList<>();
        if (!filter.isEmpty()) {
            for (Config config : configs) {
                // A one-element array so the lambda can update it. It is recreated per config, so
                // every config starts with a fresh header.
                ConfigGroup[] lastGroup = {null};
                config.values().filter(value -> !value.isHidden() && matches(value)).forEach(value -> {
                    ConfigGroup group = value.parent();
                    if (group != lastGroup[0]) {
                        lines.add(new Line(null, group, 0, searchHeader(config, group)));
                        lastGroup[0] = group;
                    }
                    lines.add(new Line(value, null, 0, null));
                });
            }
            return lines;
        }
        if (selected == null) return lines;
        // General shows only the root's direct values, because nested groups of the root have
        // their own sections.
        if (selected.general) {
            for (ConfigNode child : selected.group.children()) {
                if (child instanceof ConfigValue<?> value && !value.isHidden()) lines.add(new Line(value, null, 0, null));
            }
        } else {
            addGroup(lines, selected.group, 0);
        }
        return lines;
    }

    /**
     * Values come before subgroups at every level. Depth rises by one per nesting level, and
     * extractList indents by it.
     */
    private void addGroup(List<Line> lines, ConfigGroup group, int depth) {
        // The group's own values first, then each visible subgroup under its own header.
        for (ConfigNode child : group.children()) {
            if (child instanceof ConfigValue<?> value && !value.isHidden()) lines.add(new Line(value, null, depth, null));
        }
        for (ConfigNode child : group.children()) {
            if (child instanceof ConfigGroup sub && !sub.isHidden() && sub.values().anyMatch(value -> !value.isHidden())) {
                lines.add(new Line(null, sub, depth, sub.displayName()));
                addGroup(lines, sub, depth + 1);
            }
        }
    }

    /**
     * Walks up from the group to the root and prepends each name, giving the outermost first, e.g.
     * "Title › Render › Fog". A null or root group yields just the config title.
     */
    private Component searchHeader(Config config, @Nullable ConfigGroup group) {
        MutableComponent header = config.title().copy();
        List<Component> names = new ArrayList<>();
        for (ConfigGroup at = group; at != null && !at.isRoot(); at = at.parent()) names.addFirst(at.displayName());
        for (Component name : names) header.append(" › ").append(name);
        return header;
    }

    /**
     * Substring match on the display name, then on the path, then on each comment line. filter is
     * already lowercase, and this is never called with an empty filter.
     */
    private boolean matches(ConfigValue<?> value) {
        if (value.displayName().getString().toLowerCase(Locale.ROOT).contains(filter)) return true;
        if (value.path().toLowerCase(Locale.ROOT).contains(filter)) return true;
        return value.comment().stream().anyMatch(line -> line.toLowerCase(Locale.ROOT).contains(filter));
    }

    /**
     * Called every frame. It refreshes the button states before drawing: Undo needs something
     * staged, and Reset Page needs at least one shown, editable value that differs from its
     * default.
     */
    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractPanels(graphics, mouseX, mouseY, partialTick);
        // The title may only use the space left of the search box.
        extractTitle(graphics, title, search.getX() - frameLeft() - 20, this::extractTitleIcon);
        undo.active = !pending.isEmpty();
        resetPage.active = lines().stream().anyMatch(line -> line.value != null && editable(line.value)
                && !same(line.value, current(line.value), line.value.getDefault()));

        int top = bodyTop();
        int height = bodyBottom() - top;
        ConfigStyle.panel(graphics, navX(), top, navWidth(), height);
        ConfigStyle.panel(graphics, listX(), top, listWidth(), height);
        extractNav(graphics, mouseX, mouseY);
        extractList(graphics, mouseX, mouseY);
    }

    // Only a screen showing a single config gets its scope icon next to the title.
    private boolean extractTitleIcon(GuiGraphicsExtractor graphics, int x, int y, int size) {
        if (configs.size() != 1) return false;
        ConfigIcons.forScope(configs.getFirst().scope()).draw(graphics, x, y, size, ConfigStyle.accent());
        return true;
    }

    /**
     * The hint is right-aligned and capped at half the panel width minus 12. The bold title
     * shrinks by the hint's width so the two never overlap.
     */
    private void extractPanelTitle(GuiGraphicsExtractor graphics, int x, int width, Component title, @Nullable Component hint, int hintColor) {
        int y = bodyTop() + 6;
        int hintWidth = hint == null ? 0 : Math.min(this.font.width(hint), width / 2 - 12);
        ConfigStyle.text(graphics, this.font, title.copy().withStyle(ChatFormatting.BOLD), x + 8, y, width - 20 - hintWidth, ConfigStyle.colors().text());
        if (hint != null) {
            ConfigStyle.text(graphics, this.font, hint, x + width - 8 - hintWidth, y, hintWidth, hintColor);
        }
    }

    /**
     * Content height is summed before anything is drawn so that navScroll can be clamped first.
     * For example, content 200 with a 150 px viewport limits the scroll to 0..50. Config headers
     * appear only when more than one config is shown.
     */
    private void extractNav(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = navX();
        int width = navWidth();
        extractPanelTitle(graphics, x, width, Component.translatableWithFallback("coolcatlib.config.screen.categories", "Categories"), null, 0);
        navRows.clear();

        int top = listTop();
        int bottom = listBottom();
        boolean headers = configs.size() > 1;
        int content = 0;
        for (Config config : configs) {
            if (headers) content += HEADER;
            content += (int) sections.stream().filter(section -> section.config == config).count() * NAV_ROW;
        }
        navScroll = Mth.clamp(navScroll, 0, Math.max(0, content - (bottom - top)));

        if (sections.isEmpty()) {
            ConfigStyle.centeredText(graphics, this.font, Component.translatableWithFallback("coolcatlib.config.screen.empty", "Nothing to change here"),
                    x + width / 2, top + 20, width - 16, ConfigStyle.colors().textMuted());
            return;
        }
        graphics.enableScissor(x + 1, top, x + width - 1, bottom);
        int y = top - (int) navScroll;
        for (Config config : configs) {
            if (headers) {
                if (y + HEADER >= top && y <= bottom) {
                    ConfigIcons.forScope(config.scope()).draw(graphics, x + 8, y + 4, 10, ConfigStyle.colors().textMuted());
                    ConfigStyle.text(graphics, this.font, config.title(), x + 8 + 10 + 4, y + 5, width - 28 - 10, ConfigStyle.colors().textMuted());
                }
                y += HEADER;
            }
            for (Section section : sections) {
                if (section.config != config) continue;
                // Every row is recorded, even when scrolled out of view. mouseClicked limits
                // clicks to the list band, so off-screen rows cannot be hit.
                navRows.add(new NavRow(section, y));
                if (y + NAV_ROW >= top && y <= bottom) {
                    extractNavRow(graphics, section, x + 4, y, width - 8, mouseX, mouseY, top, bottom);
                }
                y += NAV_ROW;
            }
        }
        graphics.disableScissor();
        extractScrollbar(graphics, x + width - 4, top, bottom, content, navScroll);
    }

    /**
     * The selection highlight is hidden while searching, because results are not tied to a
     * section. Hover is clipped to the visible band so that a half-hidden row does not light up
     * under the panel title.
     */
    private void extractNavRow(GuiGraphicsExtractor graphics, Section section, int x, int y, int width, int mouseX, int mouseY, int top, int bottom) {
        boolean selected = filter.isEmpty() && section == this.selected;
        boolean hovered = mouseY >= Math.max(y, top) && mouseY < Math.min(y + NAV_ROW, bottom)
                && mouseX >= x && mouseX < x + width;
        if (selected) {
            ConfigStyle.rect(graphics, x, y + 1, width, NAV_ROW - 2, ConfigStyle.withAlpha(ConfigStyle.accent(), 48));
            ConfigStyle.rect(graphics, x, y + 4, 2, NAV_ROW - 8, ConfigStyle.accent());
        } else if (hovered) {
            ConfigStyle.rect(graphics, x, y + 1, width, NAV_ROW - 2, ConfigStyle.colors().rowHover());
        }
        // Counts staged values inside this section. When there is at least one, a dot marks the
        // row, and the text width is reduced by 8 px to make room for it.
        long changed = pending.keySet().stream().filter(section::contains).count();
        int textWidth = width - 16 - (changed > 0 ? 8 : 0);
        ConfigStyle.text(graphics, this.font, section.name(), x + 8, y + 5, textWidth,
                selected ? ConfigStyle.colors().text() : ConfigStyle.colors().textDim());
        if (changed > 0) {
            ConfigStyle.rect(graphics, x + width - 10, y + NAV_ROW / 2 - 2, 4, 4, ConfigStyle.accent());
        }
    }

    /**
     * The hint reflects how the selected section's config is accessed. A local config shows a hint
     * only when it is startup-scoped. Read-only and unavailable configs get a warning-colored
     * hint.
     */
    private void extractList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = listX();
        int width = listWidth();
        Component title = !filter.isEmpty()
                ? Component.translatableWithFallback("coolcatlib.config.screen.results", "Search results")
                : selected != null ? selected.name() : Component.empty();
        Component hint = null;
        int hintColor = ConfigStyle.colors().textMuted();
        if (filter.isEmpty() && selected != null) {
            switch (access(selected.config)) {
                case LOCAL -> {
                    if (selected.config.scope() == ConfigScope.STARTUP) {
                        hint = Component.translatableWithFallback("coolcatlib.config.screen.startup", "Applies on the next start");
                    }
                }
                case REMOTE -> hint = Component.translatableWithFallback("coolcatlib.config.screen.remote", "Saved on the server");
                case READ_ONLY, UNAVAILABLE -> {
                    hint = Component.translatableWithFallback("coolcatlib.config.screen.read_only", "Read only");
                    hintColor = ConfigStyle.colors().warning();
                }
                default -> {}
            }
        }
        extractPanelTitle(graphics, x, width, title, hint, hintColor);
        entryRows.clear();

        int top = listTop();
        int bottom = listBottom();
        List<Line> lines = lines();
        // Value lines take ROW and header lines take HEADER. The same split is used by the drawing
        // loop below, so the clamp matches what is drawn.
        int content = lines.stream().mapToInt(line -> line.value != null ? ROW : HEADER).sum();
        listScroll = Mth.clamp(listScroll, 0, Math.max(0, content - (bottom - top)));

        boolean editorShown = false;
        if (lines.isEmpty()) {
            Component empty = filter.isEmpty()
                    ? Component.translatableWithFallback("coolcatlib.config.screen.empty", "Nothing to change here")
                    : Component.translatableWithFallback("coolcatlib.config.screen.no_match", "No setting matches the search");
            ConfigStyle.centeredText(graphics, this.font, empty, x + width / 2, top + 20, width - 16, ConfigStyle.colors().textMuted());
        } else {
            graphics.enableScissor(x + 1, top, x + width - 1, bottom);
            int y = top - (int) listScroll;
            for (Line line : lines) {
                // 8 px per nesting level, capped at 4 levels, so the indent never exceeds 32 px.
                int indent = Math.min(line.depth, 4) * 8;
                if (line.value == null) {
                    if (y + HEADER >= top && y <= bottom) {
                        int rowX = x + 4 + indent;
                        ConfigStyle.rect(graphics, rowX, y + HEADER / 2, 3, 1, ConfigStyle.accent());
                        ConfigStyle.text(graphics, this.font, line.header, rowX + 6, y + 6, width - 16 - indent, ConfigStyle.accent());
                    }
                    y += HEADER;
                    continue;
                }
                EntryRow row = new EntryRow(line.value, x + 4 + indent, y, width - 8 - indent);
                entryRows.add(row);
                if (y + ROW >= top && y <= bottom) extractEntry(graphics, row, mouseX, mouseY, top, bottom);
                // The edit box is a separate widget. It is placed over its row only when the whole
                // row lies inside the list area, and it is hidden below when the row is scrolled
                // partly or fully out.
                if (line.value == editing && editor != null && y >= top && y + ROW <= bottom) {
                    editor.setPosition(row.editorX(), y + 5);
                    editor.setWidth(row.editorWidth());
                    editorShown = true;
                }
                y += ROW;
            }
            graphics.disableScissor();
            extractScrollbar(graphics, x + width - 4, top, bottom, content, listScroll);
        }
        if (editor != null) editor.visible = editorShown;
    }

    /**
     * The name leaves 14 px for the restart icon when one is needed. The second line shows the
     * first comment line, or the path when there is no comment.
     */
    private void extractEntry(GuiGraphicsExtractor graphics, EntryRow row, int mouseX, int mouseY, int top, int bottom) {
        ConfigValue<?> value = row.value;
        int x = row.x;
        int y = row.y;
        int width = row.width;
        boolean editable = editable(value);
        boolean hovered = mouseY >= Math.max(y, top) && mouseY < Math.min(y + ROW, bottom) && mouseX >= x && mouseX < x + width;
        if (hovered) ConfigStyle.rect(graphics, x, y + 1, width, ROW - 2, ConfigStyle.colors().rowHover());
        if (pending.containsKey(value)) ConfigStyle.rect(graphics, x, y + 4, 2, ROW - 8, ConfigStyle.accent());

        int textX = x + 8;
        int textWidth = row.resetX() - 4 - textX;
        int nameColor = !value.isActive() ? ConfigStyle.colors().textMuted() : ConfigStyle.colors().text();
        Component name = value.displayName();
        int nameWidth = Math.min(this.font.width(name), textWidth - (needsRestart(value) ? 14 : 0));
        ConfigStyle.text(graphics, this.font, name, textX, y + 4, nameWidth, nameColor);
        boolean overRestart = false;
        if (needsRestart(value)) {
            int iconX = textX + nameWidth + 4;
            ConfigIcons.RESTART.draw(graphics, iconX, y + 3, ConfigStyle.colors().warning());
            // Only the upper 14 px of the row count as over the icon, which matches the name line
            // it sits on.
            overRestart = hovered && mouseX >= iconX && mouseX < iconX + 10 && mouseY < y + 14;
        }
        Component second = value.comment().isEmpty()
                ? Component.literal(value.path())
                : Component.literal(value.comment().getFirst());
        ConfigStyle.text(graphics, this.font, second, textX, y + 15, textWidth, ConfigStyle.colors().textMuted());

        boolean canReset = editable && !same(value, current(value), value.getDefault());
        iconButton(graphics, ConfigIcons.RESET, row.resetX(), y, mouseX, mouseY, canReset);
        extractEditor(graphics, row, mouseX, mouseY, editable);

        // No tooltips are shown while a slider is being dragged. Otherwise the restart icon wins,
        // then the reset button, and then the general tooltip anywhere left of the reset button.
        if (hovered && sliding == null) {
            if (overRestart) graphics.setTooltipForNextFrame(restartTooltip(value), mouseX, mouseY);
            else if (canReset && inIcon(mouseX, mouseY, row.resetX(), y)) {
                graphics.setTooltipForNextFrame(Component.translatableWithFallback("coolcatlib.config.screen.reset", "Reset to %s", format(value, value.getDefault())), mouseX, mouseY);
            }
            else if (mouseX < row.resetX()) graphics.setTooltipForNextFrame(this.font.split(tooltip(value), 240), mouseX, mouseY);
        }
    }

    /**
     * Chooses the control by type, in the same order that clickEditor dispatches clicks: boolean
     * toggle, bounded slider number, then a box (color swatch plus box, enum dropdown, or plain
     * text). For the value currently being edited, no box is drawn, because the edit widget draws
     * itself.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void extractEditor(GuiGraphicsExtractor graphics, EntryRow row, int mouseX, int mouseY, boolean editable) {
        ConfigValue value = row.value;
        Object current = current(value);
        int x = row.editorX();
        int width = row.editorWidth();
        int y = row.y + 5;
        boolean hovered = editable && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + FIELD_HEIGHT;

        if (value.type() == ConfigTypes.BOOLEAN) {
            // 0 or 1 serves both as the color mix factor and as the knob offset. The knob moves 14
            // px, from x+1 to x+15, so its 10 px width ends 1 px inside the 26 px track.
            float on = Boolean.TRUE.equals(current) ? 1 : 0;
            int trackY = row.y + 7;
            int off = hovered ? ConfigStyle.mix(ConfigStyle.colors().toggleOff(), ConfigStyle.colors().text(), 0.12f) : ConfigStyle.colors().toggleOff();
            int track = editable ? ConfigStyle.mix(off, ConfigStyle.accent(), on) : ConfigStyle.colors().buttonDisabled();
            ConfigStyle.rect(graphics, x, trackY, TOGGLE_WIDTH, 12, track);
            ConfigStyle.rect(graphics, x + 1 + Math.round(14 * on), trackY + 1, 10, 10,
                    editable ? ConfigStyle.colors().knob() : ConfigStyle.colors().textMuted());
            Component label = on > 0 ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF;
            ConfigStyle.text(graphics, this.font, label, x + TOGGLE_WIDTH + 6, row.y + 9, width - TOGGLE_WIDTH - 6,
                    !editable ? ConfigStyle.colors().textMuted() : on > 0 ? ConfigStyle.colors().text() : ConfigStyle.colors().textDim());
            return;
        }
        if (value.type() instanceof NumberType<?> number && number.isSlider() && number.isBounded()) {
            int sliderWidth = row.sliderWidth();
            int sliderY = row.y + 10;
            // Progress in 0..1. The fill is at least 2 px wide. The knob travels across
            // sliderWidth - 4 because it is 4 px wide; with sliderWidth 60 and progress 0.5, the
            // knob sits 28 px in.
            double progress = sliderProgress(number, current);
            ConfigStyle.rect(graphics, x, sliderY, sliderWidth, 5, ConfigStyle.colors().toggleOff());
            if (editable) {
                ConfigStyle.rect(graphics, x, sliderY, Math.max(2, (int) Math.round(sliderWidth * progress)), 5,
                        ConfigStyle.withAlpha(ConfigStyle.accent(), 208));
            }
            int knobX = x + (int) Math.round((sliderWidth - 4) * progress);
            ConfigStyle.rect(graphics, knobX, sliderY - 3, 4, 11,
                    editable ? ConfigStyle.colors().knob() : ConfigStyle.colors().textMuted());
            ConfigStyle.text(graphics, this.font, Component.literal(format(value, current)), x + sliderWidth + 6, row.y + 9,
                    width - sliderWidth - 6, editable ? ConfigStyle.colors().textDim() : ConfigStyle.colors().textMuted());
            return;
        }

        boolean open = value == editing && editor != null;
        if (!open) {
            int boxX = x;
            int boxWidth = width;
            // The swatch is forced opaque by OR-ing in full alpha. The text box moves 20 px right
            // to make room, and box hover counts only to the right of the swatch.
            if (value.type() instanceof ColorType) {
                int colorValue = (Integer) current;
                ConfigStyle.rect(graphics, x, y, 16, FIELD_HEIGHT, ConfigStyle.colors().fieldBorder());
                graphics.fill(x + 1, y + 1, x + 16 - 1, y + FIELD_HEIGHT - 1, 0xFF000000 | colorValue);
                if (editable && mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + FIELD_HEIGHT) {
                    ConfigStyle.outline(graphics, x, y, 16, FIELD_HEIGHT, ConfigStyle.accent());
                    graphics.setTooltipForNextFrame(Component.translatableWithFallback("coolcatlib.config.screen.pick_color", "Pick a color"), mouseX, mouseY);
                }
                boxX += 20;
                boxWidth -= 20;
                hovered = hovered && mouseX >= boxX;
            }
            ConfigStyle.rect(graphics, boxX, y, boxWidth, FIELD_HEIGHT,
                    editable ? ConfigStyle.colors().field() : ConfigStyle.colors().buttonDisabled());
            ConfigStyle.outline(graphics, boxX, y, boxWidth, FIELD_HEIGHT,
                    hovered ? ConfigStyle.mix(ConfigStyle.colors().fieldBorder(), ConfigStyle.accent(), 0.5f) : ConfigStyle.colors().fieldBorder());
            Component text = value.type() instanceof EnumType<?> enumType ? enumName(enumType, current) : net.minecraft.network.chat.Component.literal(format(value, current));
            boolean dropdown = value.type() instanceof EnumType;
            // Leaves 12 px for the lock icon or the dropdown arrow drawn at the box's right edge.
            int textWidth = boxWidth - 8 - ((dropdown || !editable) ? 12 : 0);
            ConfigStyle.text(graphics, this.font, text, boxX + 4, y + 4, textWidth,
                    editable ? ConfigStyle.colors().text() : ConfigStyle.colors().textMuted());
            if (!editable) {
                ConfigIcons.LOCK.draw(graphics, boxX + boxWidth - 10 - 3, y + 3, ConfigStyle.colors().textMuted());
            } else if (dropdown) {
                ConfigIcons.DOWN.draw(graphics, boxX + boxWidth - 10 - 3, y + 3,
                        hovered ? ConfigStyle.colors().text() : ConfigStyle.colors().textDim());
            }
        }
    }

    /**
     * Built in this order: name in bold, comment lines in gray, type description in dark gray, the
     * default, and a gold note when the value is inactive. The caller wraps the result at 240 px.
     */
    private Component tooltip(ConfigValue<?> value) {
        MutableComponent tooltip = value.displayName().copy().withStyle(ChatFormatting.BOLD);
        for (String line : value.comment()) {
            tooltip.append("\n").append(net.minecraft.network.chat.Component.literal(line).withStyle(ChatFormatting.GRAY));
        }
        for (Component line : value.type().describe()) {
            tooltip.append("\n").append(line.copy().withStyle(ChatFormatting.DARK_GRAY));
        }
        tooltip.append("\n").append(Component.translatableWithFallback("config.coolcatlib.info.default", "Default: %s", format(value, value.getDefault()))
                .withStyle(ChatFormatting.DARK_GRAY));
        if (!value.isActive()) {
            tooltip.append("\n").append(Component.translatableWithFallback("coolcatlib.config.screen.inactive", "Not used with the other settings as they are")
                    .withStyle(ChatFormatting.GOLD));
        }
        return tooltip;
    }

    /**
     * A startup-scoped config counts as needing a restart even when the value declares NONE.
     */
    private static boolean needsRestart(ConfigValue<?> value) {
        return value.restartRequirement() != RestartRequirement.NONE || value.config().scope() == ConfigScope.STARTUP;
    }

    /**
     * Anything other than WORLD, including a startup-scoped NONE, gets the restart-the-game
     * message.
     */
    private static Component restartTooltip(ConfigValue<?> value) {
        return value.restartRequirement() == RestartRequirement.WORLD
                ? Component.translatableWithFallback("coolcatlib.config.screen.needs_world", "Applies after rejoining the world")
                : Component.translatableWithFallback("coolcatlib.config.screen.needs_restart", "Applies after restarting the game");
    }

    /**
     * A 14 px square placed 6 px below the row top, centered in the 26 px row. Hover highlighting
     * applies only when the button is enabled.
     */
    private void iconButton(GuiGraphicsExtractor graphics, ConfigIcons.Icon icon, int x, int rowY, int mouseX, int mouseY, boolean enabled) {
        int y = rowY + 6;
        boolean hovered = enabled && mouseX >= x && mouseX < x + ICON_BUTTON && mouseY >= y && mouseY < y + ICON_BUTTON;
        if (hovered) ConfigStyle.rect(graphics, x, y, ICON_BUTTON, ICON_BUTTON, ConfigStyle.withAlpha(ConfigStyle.colors().text(), 31));
        int color = !enabled ? ConfigStyle.withAlpha(ConfigStyle.colors().textMuted(), 96)
                : hovered ? ConfigStyle.colors().text() : ConfigStyle.colors().textDim();
        icon.drawCentered(graphics, x, y, ICON_BUTTON, ICON_BUTTON, color);
    }

    /**
     * The thumb is proportional to visible² / content, with a minimum of 12 px. Its position
     * follows scroll / (content - visible), which is never zero here because of the early return.
     * Example: visible 150 and content 300 give a thumb of 75; at scroll 75 it sits 37 px below
     * top.
     */
    private void extractScrollbar(GuiGraphicsExtractor graphics, int x, int top, int bottom, int content, double scroll) {
        int visible = bottom - top;
        if (content <= visible) return;
        int thumb = Math.max(12, visible * visible / content);
        int thumbY = top + (int) ((visible - thumb) * (scroll / (content - visible)));
        ConfigStyle.rect(graphics, x, thumbY, 2, thumb, ConfigStyle.withAlpha(ConfigStyle.colors().text(), 80));
    }

    /**
     * Commits any previously open editor first. The new box starts with the current value,
     * formatted. The responder re-runs the same parse and validation as commitEditing on every
     * change to flag invalid text.
     */
    @SuppressWarnings("unchecked")
    private <T> void startEditing(EntryRow row) {
        commitEditing();
        ConfigValue<T> value = (ConfigValue<T>) row.value;
        StyledEditBox box = new StyledEditBox(this.font, row.editorWidth(), FIELD_HEIGHT, value.displayName());
        box.setMaxLength(32767);
        box.setValue(format(value, current(value)));
        box.setResponder(text -> box.setInvalid(parse(value, text).isError()));
        box.setPosition(row.editorX(), row.y + 5);
        this.editor = addRenderableWidget(box);
        this.editing = value;
        setFocused(box);
    }

    /**
     * Returns true when no editor is open or when the parsed value was staged. On a parse or
     * validation failure, it toasts the message if there is one and returns false, leaving the
     * editor open.
     */
    private boolean commitEditing() {
        if (editor == null || editing == null) return true;
        ValidationResult<?> result = parse(editing, editor.getValue());
        if (result.isError()) {
            result.message().ifPresent(message -> ClientConfigManager.toast(editing.displayName(), message));
            return false;
        }
        stage(editing, result.value());
        closeEditor();
        return true;
    }

    private void cancelEditing() {
        if (editor != null) closeEditor();
    }

    /**
     * Removes the widget and clears focus so that key input goes back to the screen.
     */
    private void closeEditor() {
        if (editor != null) removeWidget(editor);
        this.editor = null;
        this.editing = null;
        setFocused(null);
    }

    /**
     * A boolean flips immediately. A bounded slider starts a drag and sets its value at the click
     * point. An enum opens a dropdown. For a color, only the 16 px swatch opens the picker, and
     * clicks elsewhere on the field open text editing like any other type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void clickEditor(EntryRow row, double mouseX) {
        ConfigValue value = row.value;
        if (value.type() == ConfigTypes.BOOLEAN) {
            stage(value, !Boolean.TRUE.equals(current(value)));
        } else if (value.type() instanceof NumberType<?> number && number.isSlider() && number.isBounded()) {
            sliding = value;
            slideX = row.editorX();
            slideWidth = row.sliderWidth();
            slide(mouseX);
        } else if (value.type() instanceof EnumType<?> enumType) {
            openDropdown(row, enumType);
        } else if (value.type() instanceof ColorType color && mouseX < row.editorX() + 16) {
            minecraft.setScreen(new ColorPickerPopup(this, theme, value.displayName(),
                    (Integer) current(value), color.hasAlpha(),
                    picked -> stage(value, color.validate(picked).value())));
        } else {
            startEditing(row);
        }
    }

    /**
     * The dropdown opens over the field itself. Picking an option stages it but saves nothing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <E extends Enum<E>> void openDropdown(EntryRow row, EnumType<E> type) {
        E current = (E) current(row.value);
        minecraft.setScreen(new DropdownScreen<>(this, row.editorX(), row.y + 5, row.editorWidth(), FIELD_HEIGHT,
                type.constants(), current, type::displayName, type::description, picked -> stage(row.value, picked)));
    }

    /**
     * Maps the mouse x to 0..1 over the knob's travel, then onto min..max. Non-integral values are
     * rounded to the largest power of ten at or below 1% of the range. For 0..1: step 0.01, so
     * 0.4567 becomes 0.46. For 0..250: step 2.5 and magnitude 1, so values round to whole numbers.
     */
    private void slide(double mouseX) {
        if (sliding == null || !(sliding.type() instanceof NumberType<?> number)) return;
        double progress = Mth.clamp((mouseX - slideX) / Math.max(1, slideWidth - 4), 0, 1);
        double min = number.min().doubleValue();
        double max = number.max().doubleValue();
        double raw = min + (max - min) * progress;
        if (!number.isIntegral()) {
            double step = (max - min) / 100;
            double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
            raw = Math.round(raw / magnitude) * magnitude;
        }
        stage(sliding, number.fromDouble(raw));
    }

    /**
     * The open editor is committed before widgets see the click, and invalid text is dropped. Only
     * the left button reaches the panels, and only inside the shared row band.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        // A click outside the open editor commits it first; an invalid value is dropped.
        if (editor != null && !editor.isMouseOver(mouseX, mouseY) && !commitEditing()) {
            cancelEditing();
        }
        if (super.mouseClicked(event, doubleClick)) return true;
        if (event.button() != 0) return false;
        if (mouseY < listTop() || mouseY >= listBottom()) return false;

        if (mouseX >= navX() && mouseX < navX() + navWidth()) {
            for (NavRow row : navRows) {
                if (mouseY >= row.y && mouseY < row.y + NAV_ROW) {
                    selected = row.section;
                    listScroll = 0;
                    // Clearing the box fires its responder, which empties filter, so the chosen
                    // section is shown at once.
                    if (!filter.isEmpty()) search.setValue("");
                    return true;
                }
            }
            return false;
        }
        for (EntryRow row : entryRows) {
            if (mouseY < row.y || mouseY >= row.y + ROW || mouseX < row.x || mouseX >= row.x + row.width) continue;
            // Clicks on locked rows are swallowed. On the name area they are consumed without
            // effect; only the reset icon and the editor area react.
            if (!editable(row.value)) return true;
            if (inIcon(mouseX, mouseY, row.resetX(), row.y)) stage(row.value, row.value.getDefault());
            else if (mouseX >= row.editorX()) clickEditor(row, mouseX);
            return true;
        }
        return false;
    }

    /**
     * The same hit box that iconButton draws, so the highlight and the click always agree.
     */
    private static boolean inIcon(double mouseX, double mouseY, int x, int rowY) {
        int y = rowY + 6;
        return mouseX >= x && mouseX < x + ICON_BUTTON && mouseY >= y && mouseY < y + ICON_BUTTON;
    }

    /**
     * While a slider is held, every drag updates it, even when the pointer leaves the row
     * vertically.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (sliding != null) {
            slide(event.x());
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    /**
     * Releasing the button ends any slider drag. The staged value stays as it was last set.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (sliding != null) {
            sliding = null;
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Anywhere left of the list panel scrolls the nav. The offsets move one row per notch and are
     * clamped on the next frame, and the event is always consumed.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX < listX()) navScroll -= scrollY * NAV_ROW;
        else listScroll -= scrollY * ROW;
        return true;
    }

    /**
     * While the editor has focus, Escape cancels only the edit instead of closing the screen.
     * Enter commits it, and an invalid value keeps the editor open.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (editor != null && getFocused() == editor) {
            if (event.isEscape()) {
                cancelEditing();
                return true;
            }
            if (event.isConfirmation()) {
                commitEditing();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    /**
     * When general is true, the section covers just the root's direct values. Otherwise it covers
     * everything under its top-level group.
     */
    private record Section(Config config, ConfigGroup group, boolean general) {
        Component name() {
            return general ? Component.translatableWithFallback("coolcatlib.config.screen.general", "General") : group.displayName();
        }

        /**
         * A general section matches only direct children of its root. Any other section walks up
         * the value's ancestors, so a value in render.fog belongs to the render section.
         */
        boolean contains(ConfigValue<?> value) {
            if (value.config() != config) return false;
            if (general) return value.parent() == group;
            for (ConfigGroup at = value.parent(); at != null; at = at.parent()) {
                if (at == group) return true;
            }
            return false;
        }
    }

    /**
     * A header line has a null value and carries the header text. A value line has a null group
     * and header.
     */
    private record Line(@Nullable ConfigValue<?> value, @Nullable ConfigGroup group, int depth, @Nullable Component header) {
    }

    /**
     * y already includes navScroll, so it can be compared directly with mouse positions.
     */
    private record NavRow(Section section, int y) {
    }

    /**
     * Laid out from the right edge: the editor sits 6 px from the edge, and the reset icon sits 4
     * px left of the editor. For width 300: editorWidth is 120, editorX is x+174, and resetX is
     * x+156.
     */
    private record EntryRow(ConfigValue<?> value, int x, int y, int width) {
        int editorWidth() {
            return Mth.clamp(width * 2 / 5, 70, 150);
        }

        int editorX() {
            return x + width - editorWidth() - 6;
        }

        int resetX() {
            return editorX() - ICON_BUTTON - 4;
        }

        /**
         * Leaves 40 px beside the slider for the value text, but never lets the slider itself fall
         * below 20 px.
         */
        int sliderWidth() {
            return Math.max(20, editorWidth() - 40);
        }
    }

    /**
     * Unchecked casts let values of any type be compared by their own type's equality.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> boolean same(ConfigValue<T> value, Object first, Object second) {
        return value.type().equals((T) first, (T) second);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> String format(ConfigValue<T> value, Object raw) {
        return value.type().format((T) raw);
    }

    /**
     * Parsing and the value's own validate are chained, so both the edit box's invalid flag and
     * commitEditing apply the value's extra rules as well as the type's.
     */
    private static <T> ValidationResult<T> parse(ConfigValue<T> value, String text) {
        return value.type().parse(text).then(value::validate);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Enum<E>> Component enumName(EnumType<E> type, Object constant) {
        return type.displayName((E) constant);
    }

    /**
     * A range where max is not above min yields 0. Values outside the range are clamped, so for
     * 0..20 a current value of 5 gives 0.25, and 30 gives 1.
     */
    private static double sliderProgress(NumberType<?> number, Object current) {
        double min = number.min().doubleValue();
        double max = number.max().doubleValue();
        return max <= min ? 0 : Mth.clamp((((Number) current).doubleValue() - min) / (max - min), 0, 1);
    }
}
