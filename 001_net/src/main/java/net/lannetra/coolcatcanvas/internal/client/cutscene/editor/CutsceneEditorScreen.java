/*
 * Edits the cutscene state kept in static fields of CutsceneEditor (name, keys, selection,
 * playhead and scene settings); the screen holds only layout, drag state and status text of its
 * own. init builds every widget from that state, and each numeric field writes through a setter as
 * the user types, while refreshFields copies the current values back into unfocused fields every
 * frame. Playback runs on the PlaybackImpl returned by CutsceneEditor.preview(): while playing,
 * every widget in chrome is hidden, tick copies the preview time into the playhead, and any click
 * or key stops it. The timeline is drawn and hit-tested with the same timeToX mapping. A change of
 * selection, noticed in tick, rebuilds the widgets so the inspector is bound to the new key.
 */
package net.lannetra.coolcatcanvas.internal.client.cutscene.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.lannetra.coolcatcanvas.api.cutscene.CameraPose;
import net.lannetra.coolcatcanvas.api.cutscene.Cutscene;
import net.lannetra.coolcatcanvas.api.cutscene.Interpolation;
import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.coolcatcanvas.api.utils.Easings;
import net.lannetra.coolcatcanvas.internal.client.cutscene.CutsceneFiles;
import net.lannetra.coolcatcanvas.internal.client.cutscene.CutsceneManager;
import net.lannetra.coolcatcanvas.internal.client.cutscene.PlaybackImpl;
import net.lannetra.coolcatcanvas.internal.client.cutscene.editor.CutsceneEditor.Key;
import net.lannetra.coolcatcanvas.internal.client.gui.style.ConfigStyle;
import net.lannetra.coolcatcanvas.internal.client.gui.style.DropdownScreen;
import net.lannetra.coolcatcanvas.internal.client.gui.style.FlatButton;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyledEditBox;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyledScreen;
import net.lannetra.coolcatcanvas.internal.client.gui.style.ToggleSwitch;
import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The {@link CutsceneEditor cutscene editor} screen: a top bar for naming, saving and
 * loading; a scene panel; a keyframe inspector; and the draggable timeline at the bottom.
 */
public final class CutsceneEditorScreen extends StyledScreen {
    /**
     * Outer margin in pixels, used on every side of the top bar, panels and timeline.
     */
    private static final int EDGE = 6;
    private static final int TOP_HEIGHT = 24;
    private static final int TIMELINE_HEIGHT = 62;
    private static final int SCENE_WIDTH = 124;
    private static final int KEY_WIDTH = 164;
    /**
     * Vertical step between rows of fields in both panels; FIELD_HEIGHT is the box height within
     * that step.
     */
    private static final int ROW = 16;
    private static final int FIELD_HEIGHT = 14;
    private static final int PANEL_TITLE = 15;
    /**
     * How many pixels either side of a keyframe's x a mouse may be and still hover or grab it.
     */
    private static final int KEY_HIT = 4;
    /**
     * How long a message passed to say stays in the top bar before the unsaved-changes hint takes
     * its place again, in milliseconds.
     */
    private static final long STATUS_MILLIS = 4000L;

    /**
     * Every widget added through add, so setPlaying can hide or show all of them at once.
     */
    private final List<AbstractWidget> chrome = new ArrayList<>();
    /**
     * The numeric boxes built by number, kept so refreshFields can resync them each frame.
     */
    private final List<Field> fields = new ArrayList<>();
    /**
     * Text drawn beside fields; these are plain records painted in extractPanels, not widgets.
     */
    private final List<Label> labels = new ArrayList<>();

    /** The key whose inspector is built, so a selection change can rebuild it. */
    @Nullable private Key shownFor;
    /**
     * Survives init, which re-applies it through setPlaying so widgets built by a rebuild take the
     * right visibility.
     */
    private boolean playing;

    /**
     * The keyframe grabbed on the track, set in mouseClicked and cleared in mouseReleased; while
     * set, hover highlighting is turned off.
     */
    @Nullable private Key dragging;
    /**
     * True while a press on the empty track moves the playhead, until the mouse is released.
     */
    private boolean scrubbing;
    /**
     * Set while refreshFields writes into boxes, so their responders skip those values instead of
     * treating them as typing.
     */
    private boolean settingFields;
    /**
     * Arms the New button: the first click with unsaved changes only warns, the second discards.
     */
    private boolean confirmNew;
    /**
     * The last message given to say; shown until statusUntil passes.
     */
    @Nullable private Component status;
    private long statusUntil;

    public CutsceneEditorScreen() {
        super(
            Component.translatableWithFallback("cutscene.coolcatcanvas.editor.title", "Cutscene Editor"),
            ConfigTheme.forMod("coolcatlib")
        );
    }

    /**
     * Top of the timeline panel, pinned to the bottom edge: for a height of 240 it is 240 - 6 - 62
     * = 172.
     */
    private int timelineY() {
        return this.height - EDGE - TIMELINE_HEIGHT;
    }

    /**
     * Top of both side panels, just under the top bar: 6 + 24 + 4 = 34.
     */
    private int panelsY() {
        return EDGE + TOP_HEIGHT + 4;
    }

    /**
     * Left edge of the keyframe inspector, flush with the right margin: for a width of 400 it is
     * 400 - 6 - 164 = 230.
     */
    private int keyPanelX() {
        return this.width - EDGE - KEY_WIDTH;
    }

    private int trackLeft() {
        return 16;
    }

    /**
     * The track spans the screen width less 32 pixels, leaving 16 on each side with trackLeft: for
     * a width of 400 it is 368.
     */
    private int trackWidth() {
        return this.width - 12 - 20;
    }

    /**
     * The ruler sits 25 pixels into the timeline panel, below the transport buttons at timelineY()
     * + 5 with a height of 16.
     */
    private int rulerY() {
        return timelineY() + 25;
    }

    private int trackY() {
        return rulerY() + 11;
    }

    /**
     * Bottom of the track, one margin above the panel's bottom edge.
     */
    private int trackBottom() {
        return timelineY() + TIMELINE_HEIGHT - EDGE;
    }

    /**
     * The tick the timeline's right edge shows: past the last keyframe, so it can be
     * dragged further out.
     */
    private float viewLength() {
        // The view is never shorter than 100 ticks and otherwise 8% plus 10 ticks longer than the
        // cutscene: a 200-tick cutscene gives 226, a 50-tick one gives 64 and so 100.
        return Math.max(100.0f, CutsceneEditor.duration() * 1.08f + 10.0f);
    }

    private int timeToX(float time) {
        // Maps a tick onto the track: with a view of 226 ticks and a track 368 wide, tick 113
        // lands at 16 + 184 = 200.
        return trackLeft() + Math.round(time / viewLength() * trackWidth());
    }

    private float xToTime(double x) {
        // Inverse of timeToX, clamped so a mouse left of the track gives 0 and one right of it
        // gives the view's last tick.
        return Mth.clamp((float) (x - trackLeft()) / trackWidth(), 0.0f, 1.0f) * viewLength();
    }

    @Override
    protected void init() {
        // init runs again on every rebuild or resize; without clearing, old widgets would stay in
        // these lists and keep being hidden, refreshed and drawn.
        this.chrome.clear();
        this.fields.clear();
        this.labels.clear();
        // Recorded before the inspector is built so tick can tell when the selection has moved on
        // and rebuild.
        this.shownFor = CutsceneEditor.selected;
        initTopBar();
        initScenePanel();
        initKeyPanel();
        initTransport();
        setPlaying(playing);
    }

    /**
     * Places the widget, records it for setPlaying and registers it with the screen, returning it
     * so callers can keep configuring it.
     */
    private <T extends AbstractWidget> T add(T widget, int x, int y) {
        widget.setPosition(x, y);
        this.chrome.add(widget);
        return addRenderableWidget(widget);
    }

    // Top bar --------------------------------------------------------------------

    private void initTopBar() {
        // titleEnd repeats the bold-title width sum that extractPanels uses to place the status
        // line; both must change together.
        int y = EDGE + 2;
        int titleEnd = EDGE + 14 + font.width(title.copy().withStyle(ChatFormatting.BOLD));
        StyledEditBox nameBox = add(new StyledEditBox(font, 92, 20, text("name", "Name")), titleEnd + 8, y);
        nameBox.setMaxLength(48);
        nameBox.setValue(CutsceneEditor.name);
        nameBox.setPlaceholder(text("name", "Name"));
        // Stores the name lower-cased while the box keeps what was typed, and flags the box when
        // CutsceneFiles.isValidName rejects the stored form.
        nameBox.setResponder(value -> {
            CutsceneEditor.name = value.toLowerCase(Locale.ROOT);
            nameBox.setInvalid(!CutsceneFiles.isValidName(CutsceneEditor.name));
        });

        // Top-bar buttons are laid out from the right: Save at right - 40, Load at right - 84, New
        // at right - 124; the status width in extractPanels reserves that same 124.
        int right = this.width - EDGE - 2;
        add(
            FlatButton.of(text("save", "Save"), 40, button -> say(CutsceneEditor.save()))
                .style(FlatButton.Style.PRIMARY)
                .tooltip(text(
                    "save.tooltip",
                    "Writes it to config/coolcatcanvas/cutscenes/ as JSON, playable as coolcatlib:saved/<name>"
                )),
            right - 40,
            y
        );
        FlatButton load = FlatButton.of(
            text("load", "Load"),
            40,
            button -> openLoadMenu((FlatButton) button)
        );
        add(load, right - 84, y);
        add(
            FlatButton.of(
                text("new", "New"),
                36,
                button -> {
                // With unsaved changes the first click only arms confirmNew and shows a warning;
                // the next click goes on to discard.
                if (CutsceneEditor.dirty && !confirmNew) {
                    confirmNew = true;
                    say(text("new.confirm", "Unsaved changes: click New again to discard them"));
                    return;
                }
                confirmNew = false;
                CutsceneEditor.startNew();
                // startNew replaces the state every field and the inspector are bound to, so the
                // widgets must be built again.
                rebuildWidgets();
            }
            ),
            right - 124,
            y
        );
    }

    // Left panel -----------------------------------------------------------------

    private void initScenePanel() {
        // Labels start at x and every field starts at fieldX, giving a 68-pixel label column.
        int x = EDGE + 6;
        int fieldX = EDGE + 74;
        int y = panelsY() + PANEL_TITLE;
        // Each scene setting below clamps negatives to 0 in its setter, so a typed -5 is stored as
        // 0 and then shown as such once the box loses focus.
        number(
            text("letterbox", "Letterbox"),
            text("letterbox.tooltip", "The aspect ratio the black bars frame; 2.39 is cinema widescreen, 0 is no bars"),
            x,
            fieldX,
            y,
            44,
            () -> CutsceneEditor.letterbox,
            value -> CutsceneEditor.letterbox = (float)Math.max(0.0, value)
        );
        y += ROW;
        this.labels.add(new Label(text("hide_hud", "Hide HUD"), x, y + 3));
        // The switch reads its state through the supplier, and since it does not go through number
        // it calls changed itself.
        add(new ToggleSwitch(44, 14, () -> CutsceneEditor.hideHud, button -> {
            CutsceneEditor.hideHud = !CutsceneEditor.hideHud;
            CutsceneEditor.changed();
        }), fieldX, y);
        y += ROW;
        number(
            text("blend_in", "Blend in"),
            text("blend_in.tooltip", "Ticks the view glides from the player's own into the first keyframe"),
            x,
            fieldX,
            y,
            44,
            () -> CutsceneEditor.blendIn,
            value -> CutsceneEditor.blendIn = (float)Math.max(0.0, value)
        );
        y += ROW;
        number(
            text("blend_out", "Blend out"),
            text("blend_out.tooltip", "Ticks the view glides back to the player's own at the end"),
            x,
            fieldX,
            y,
            44,
            () -> CutsceneEditor.blendOut,
            value -> CutsceneEditor.blendOut = (float)Math.max(0.0, value)
        );
        y += ROW;
        number(
            text("fade_in", "Fade in"),
            text("fade_in.tooltip", "Ticks it takes to clear from black at the start"),
            x,
            fieldX,
            y,
            44,
            () -> CutsceneEditor.fadeIn,
            value -> {
            // Both fade setters also call markFadeEdited, which the other scene settings do not.
            CutsceneEditor.fadeIn = (float)Math.max(0.0, value);
            CutsceneEditor.markFadeEdited();
        }
        );
        y += ROW;
        number(
            text("fade_out", "Fade out"),
            text("fade_out.tooltip", "Ticks it takes to go to black at the end"),
            x,
            fieldX,
            y,
            44,
            () -> CutsceneEditor.fadeOut,
            value -> {
            CutsceneEditor.fadeOut = (float)Math.max(0.0, value);
            CutsceneEditor.markFadeEdited();
        }
        );
        y += ROW;
        number(
            text("end_hold", "End hold"),
            text("end_hold.tooltip", "Ticks the camera stays on the last keyframe before the cutscene ends"),
            x,
            fieldX,
            y,
            44,
            () -> CutsceneEditor.endHold,
            value -> CutsceneEditor.endHold = (float)Math.max(0.0, value)
        );
    }

    // Right panel ----------------------------------------------------------------

    private void initKeyPanel() {
        // The inspector is only built for a selected key; its lambdas capture that key, which is
        // why a different selection needs a rebuild.
        Key key = CutsceneEditor.selected;
        if (key == null) {
            return;
        }
        int left = keyPanelX() + 6;
        // Two columns 74 pixels wide, each a 30-pixel label and a 44-pixel box, the right one
        // starting 4 pixels after the left.
        int column = 74;
        int rightColumn = left + column + 4;
        int labelWidth = 30;
        int boxWidth = column - labelWidth;
        int y = panelsY() + PANEL_TITLE;

        number(
            text("time", "Time"),
            text("time.tooltip", "When the camera is here, in ticks (20 a second)"),
            left,
            left + labelWidth,
            y,
            boxWidth,
            () -> key.time,
            value -> key.time = (float)Math.max(0.0, value)
        );
        // FOV is clamped to 0..170, so typing 200 stores 170; 0 is kept as its own value.
        number(
            text("fov", "FOV"),
            text("fov.tooltip", "Field of view in degrees; 0 uses the player's own setting"),
            rightColumn,
            rightColumn + labelWidth,
            y,
            boxWidth,
            () -> key.fov,
            value -> key.fov = (float)Mth.clamp(value, 0.0, 170.0)
        );
        y += ROW;
        // Position coordinates are stored unclamped; yaw and roll are likewise stored as typed,
        // while pitch below is clamped to -90..90.
        number(Component.literal("X"), null, left, left + labelWidth, y, boxWidth, () -> key.x, v -> key.x = v);
        number(text("yaw", "Yaw"), null, rightColumn, rightColumn + labelWidth, y, boxWidth, () -> key.yaw, v -> key.yaw = (float)v);
        y += ROW;
        number(Component.literal("Y"), null, left, left + labelWidth, y, boxWidth, () -> key.y, v -> key.y = v);
        number(
            text("pitch", "Pitch"),
            null,
            rightColumn,
            rightColumn + labelWidth,
            y,
            boxWidth,
            () -> key.pitch,
            value -> key.pitch = (float)Mth.clamp(value, -90.0, 90.0)
        );
        y += ROW;
        number(Component.literal("Z"), null, left, left + labelWidth, y, boxWidth, () -> key.z, v -> key.z = v);
        number(
            text("roll", "Roll"),
            text("roll.tooltip", "Tilt around the line of sight, in degrees"),
            rightColumn,
            rightColumn + labelWidth,
            y,
            boxWidth,
            () -> key.roll,
            v -> key.roll = (float)v
        );
        y += ROW;

        int wide = 108;
        this.labels.add(new Label(text("easing", "Easing"), left, y + 3));
        // nameOf gives null for an easing with no registered name, which is then labelled
        // "custom".
        String easingName = Easings.nameOf(key.easing);
        FlatButton easing = new FlatButton(
            wide,
            FIELD_HEIGHT,
            Component.literal(easingName != null ? easingName : "custom"),
            button -> openEasingMenu((FlatButton) button, key)
        );
        easing.tooltip(text("easing.tooltip", "How the move into this keyframe is paced"));
        add(easing, left + 44, y);
        y += ROW;

        this.labels.add(new Label(text("path", "Path"), left, y + 3));
        // Each click moves to the next Interpolation constant in declaration order, wrapping from
        // the last back to the first.
        FlatButton path = new FlatButton(wide, FIELD_HEIGHT, Component.literal(key.interpolation.getSerializedName()), button -> {
            Interpolation[] values = Interpolation.values();
            key.interpolation = values[(key.interpolation.ordinal() + 1) % values.length];
            button.setMessage(Component.literal(key.interpolation.getSerializedName()));
            CutsceneEditor.changed();
        });
        path.tooltip(text(
            "path.tooltip",
            "The move into this keyframe: a smooth curve, a straight line, or a cut"
        ));
        add(path, left + 44, y);
        y += ROW + 2;

        // Three buttons 49 wide with 2-pixel gaps take 151 pixels, within the panel's inner width.
        int third = 49;
        add(
            new FlatButton(
                third,
                ROW,
                text("set_view", "Capture"),
                button -> {
                // No player, no pose to capture, so the click does nothing.
                LocalPlayer player = this.minecraft.player;
                if (player == null) {
                    return;
                }
                CutsceneEditor.setToView(key, player);
                CutsceneEditor.changed();
            }
            )
                .tooltip(text(
                    "set_view.tooltip",
                    "Moves this keyframe to where you stand and look"
                )),
            left,
            y
        );
        add(new FlatButton(third, ROW, text("go_to", "Go to"), button -> goTo(key)).tooltip(text(
            "go_to.tooltip",
            "Teleports you to this keyframe (needs permission to use /tp)"
        )), left + third + 2, y);
        add(new FlatButton(
            third,
            ROW,
            text("delete", "Delete"),
            button ->
                {
                // The key is gone from the state, so the inspector bound to it is rebuilt.
                CutsceneEditor.delete(key);
                rebuildWidgets();
            }
        ).style(FlatButton.Style.DANGER), left + (third + 2) * 2, y);
    }

    // Timeline transport ---------------------------------------------------------

    private void initTransport() {
        // Transport buttons share a row 5 pixels into the timeline panel: previous, play and next
        // on the left, the rest from the right.
        int y = timelineY() + 5;
        int x = EDGE + 6;
        add(new FlatButton(18, ROW, Component.literal("|<"), button -> step(-1)).tooltip(text(
            "previous",
            "Previous keyframe"
        )), x, y);
        add(new FlatButton(34, ROW, text("play", "Play"), button -> play()).style(FlatButton.Style.PRIMARY).tooltip(
            text("play.tooltip", "Plays from the playhead with the panels hidden (Space)")
        ), x + 20, y);
        add(new FlatButton(18, ROW, Component.literal(">|"), button -> step(1)).tooltip(text(
            "next",
            "Next keyframe"
        )), x + 56, y);

        int right = this.width - EDGE - 6;
        add(
            new FlatButton(
                30,
                ROW,
                text("exit", "Exit"),
                button ->
                    {
                    CutsceneEditor.exit();
                    this.minecraft.setScreen(null);
                }
            ).style(FlatButton.Style.DANGER).tooltip(text(
                "exit.tooltip",
                "Leaves the editor. Esc only hides this screen, so you can fly to the next keyframe"
            )),
            right - 30,
            y
        );
        // Toggles between looking through the cutscene camera and the player's own eyes, applying
        // it to the preview at once when one exists.
        add(new FlatButton(70, ROW, viewLabel(), button -> {
            CutsceneEditor.cameraView = !CutsceneEditor.cameraView;
            button.setMessage(viewLabel());
            PlaybackImpl preview = CutsceneEditor.preview();
            if (preview != null) {
                preview.setCameraEnabled(CutsceneEditor.cameraView);
            }
        }).tooltip(text(
            "view.tooltip",
            "Look through the cutscene's camera at the playhead, or through your own eyes at its path"
        )), right - 104, y);
        add(
            new FlatButton(72, ROW, text("add", "+ Keyframe"), button ->
                {
                    // Strictly between the start and the last keyframe a key is added on the path
                    // at the playhead; at 0 or at or past the last key one is added from the
                    // player's view instead.
                    boolean between = CutsceneEditor.playhead > 0.0f
                        && CutsceneEditor.playhead < CutsceneEditor.lastKeyTime();
                    Key added = between ? CutsceneEditor.addKeyAtPlayhead() : CutsceneEditor.addKeyFromView();
                // A null result is reported as a keyframe already being at the playhead.
                if (added == null) {
                    say(text("add.taken", "There is a keyframe at the playhead already"));
                }
                rebuildWidgets();
            }).tooltip(text(
                "add.tooltip",
                "Between keyframes: one on the path at the playhead. Otherwise: one where you stand, after the last (K while flying)"
            )),
            right - 180,
            y
        );
    }

    private static Component viewLabel() {
        return CutsceneEditor.cameraView
            ? text("view.camera", "View: Camera")
            : text("view.free", "View: Free");
    }

    // Fields ---------------------------------------------------------------------

    private static Component text(String key, String fallback) {
        // All editor strings share this translation key prefix, falling back to the given English
        // text.
        return Component.translatableWithFallback("cutscene.coolcatcanvas.editor." + key, fallback);
    }

    /**
     * A labelled numeric field: the supplier is read back into the box every frame,
     * written through the setter while typing. A half-typed "-" or "" just waits.
     */
    private void number(
        Component label,
        @Nullable Component tooltip,
        int labelX,
        int boxX,
        int y,
        int boxWidth,
        DoubleSupplier value,
        DoubleConsumer setter
    ) {
        // Labels sit 3 pixels lower than their box so the text lines up with the text inside it.
        this.labels.add(new Label(label, labelX, y + 3));
        StyledEditBox box = add(new StyledEditBox(font, boxWidth, FIELD_HEIGHT, label), boxX, y);
        box.setMaxLength(12);
        box.setValue(CutsceneEditor.format(value.getAsDouble()));
        if (tooltip != null) {
            box.setTooltip(Tooltip.create(tooltip));
        }
        // Each keystroke is parsed; only a finite number reaches the setter, so "-", "" or "1e"
        // mark the box invalid and leave the stored value alone.
        box.setResponder(typed -> {
            if (this.settingFields) {
                return;
            }
            try {
                // parseDouble also accepts "NaN" and "Infinity", which the finiteness check turns
                // away.
                double number = Double.parseDouble(typed.trim());
                if (!Double.isFinite(number)) {
                    throw new NumberFormatException();
                }
                setter.accept(number);
                box.setInvalid(false);
                CutsceneEditor.changed();
                // Only when a key is selected is the playhead set again, which refreshes the
                // preview pose after the edit.
                if (CutsceneEditor.selected != null) {
                    // Re-applies the playhead so the preview shows the edited key.
                    CutsceneEditor.setPlayhead(CutsceneEditor.playhead);
                }
            } catch (NumberFormatException e) {
                box.setInvalid(true);
            }
        });
        // The supplier is kept with the box so refreshFields can show the setter's clamped result
        // once focus leaves.
        this.fields.add(new Field(box, value));
    }

    /**
     * Writes the keys' current values back into the fields, skipping the one being
     * edited, or one typed garbage would snap back under the cursor every frame.
     */
    private void refreshFields() {
        // The guard is held around the loop so setValue here does not run the responders and write
        // the shown text back.
        this.settingFields = true;
        for (Field field : this.fields) {
            // Skipping the focused box lets half-typed or invalid text stay while the user works
            // on it.
            if (field.box.isFocused()) {
                continue;
            }
            String shown = CutsceneEditor.format(field.value.getAsDouble());
            // Values are only written when the text differs, so unchanged boxes keep their cursor
            // and invalid flag.
            if (!shown.equals(field.box.getValue())) {
                field.box.setValue(shown);
                field.box.setInvalid(false);
            }
        }
        this.settingFields = false;
    }

    private void say(Component message) {
        this.status = message;
        // Each new message restarts the four-second window.
        this.statusUntil = System.currentTimeMillis() + STATUS_MILLIS;
    }

    /**
     * The shared {@link DropdownScreen} anchored on {@code anchor}; the picked easing is
     * written into the given {@link CutsceneEditor.Key}.
     */
    private void openEasingMenu(FlatButton anchor, Key key) {
        // An easing with no registered name is offered with nothing preselected.
        String current = Easings.nameOf(key.easing);
        // The dropdown replaces this screen with this as its parent, anchored on the easing
        // button's bounds.
        this.minecraft.setScreen(new DropdownScreen<>(
            this,
            anchor.getX(),
            anchor.getY(),
            anchor.getWidth(),
            anchor.getHeight(),
            Easings.names(),
            current != null ? current : "",
            Component::literal,
            name -> null,
            name -> {
            // A name that does not resolve to an easing leaves the key unchanged.
            Easing easing = Easings.byName(name);
            if (easing != null) {
                key.easing = easing;
                CutsceneEditor.changed();
            }
        }
        ));
    }

    /** Every cutscene a "Load" pick could name: the user's own saves, then any other editable one. */
    private void openLoadMenu(FlatButton anchor) {
        // Own saves come first, and saved marks how many there are, so a pick's index tells
        // whether it is a save or a cutscene id.
        List<String> choices = new ArrayList<>(CutsceneFiles.names());
        int saved = choices.size();
        for (ResourceLocation id : CutsceneManager.ids()) {
            Cutscene known = CutsceneManager.get(id);
            // Unknown or non-editable cutscenes are left out.
            if (known == null || !known.editable()) {
                continue;
            }
            // An id that one of the saves already maps to through CutsceneFiles.id is not listed a
            // second time.
            if (CutsceneFiles.names().stream().noneMatch(name -> CutsceneFiles.id(name).equals(id))) {
                choices.add(id.toString());
            }
        }
        // With nothing to offer no menu opens; only a status message is shown.
        if (choices.isEmpty()) {
            say(text("load.empty", "Nothing to load yet"));
            return;
        }

        this.minecraft.setScreen(new DropdownScreen<>(
            this,
            anchor.getX(),
            anchor.getY(),
            150,
            anchor.getHeight(),
            choices,
            "",
            Component::literal,
            choice -> null,
            choice -> {
            // A pick within the first saved entries is looked up as a save by name.
            boolean ownSave = choices.indexOf(choice) < saved;
            Cutscene cutscene = ownSave ? CutsceneFiles.get(choice) : null;
            String name = choice;
            // Otherwise, or when no save by that name is found, the pick is parsed as an id and
            // loaded from CutsceneManager.
            if (cutscene == null) {
                ResourceLocation parsedId = ResourceLocation.tryParse(choice);
                cutscene = parsedId != null ? CutsceneManager.get(parsedId) : null;
                if (parsedId != null) {
                    // The editor name is the id's last path segment with characters outside a-z,
                    // 0-9, _ and - turned into underscores: "example:scenes/intro.v2" becomes
                    // "intro_v2".
                    name = parsedId.getPath()
                        .substring(parsedId.getPath().lastIndexOf('/') + 1)
                        .replaceAll("[^a-z0-9_-]", "_");
                }
            }
            // If nothing was found the pick is ignored.
            if (cutscene != null) {
                CutsceneEditor.load(name, cutscene);
            }
        }
        ));
    }

    // Playback -------------------------------------------------------------------

    @Override
    public void added() {
        super.added();
        // Makes sure the preview is set up as soon as the screen opens.
        CutsceneEditor.preview();
    }

    @Override
    public boolean isPauseScreen() {
        // Not pausing keeps the world ticking, which the preview and flying between keyframes
        // need.
        return false;
    }

    @Override
    public void tick() {
        // preview is fetched every tick; a null or paused preview ends playback mode.
        PlaybackImpl preview = CutsceneEditor.preview();
        if (this.playing) {
            if (preview != null && !preview.isPaused()) {
                // While playing the playhead follows the preview, so stopping leaves it where
                // playback reached.
                CutsceneEditor.playhead = preview.time();
            } else {
                // The preview is gone or paused: leave playback mode.
                stopPlaying();
            }
        }
        // Any path that changes the selection without rebuilding, such as step or a timeline
        // click, is caught here within a tick.
        if (CutsceneEditor.selected != this.shownFor) {
            rebuildWidgets();
        }
    }

    /**
     * With no preview there is nothing to play, and the user is told to add a keyframe.
     */
    private void play() {
        PlaybackImpl preview = CutsceneEditor.preview();
        if (preview == null) {
            say(text("save.empty", "Add a keyframe first"));
            return;
        }
        // From the playhead, unless it is already at the end - start over rather than
        // play nothing.
        preview.seek(CutsceneEditor.playhead >= CutsceneEditor.duration() - 0.01f ? 0.0f : CutsceneEditor.playhead);
        // Playback always looks through the cutscene camera; stopPlaying puts back the cameraView
        // choice.
        preview.setCameraEnabled(true);
        preview.resume();
        setPlaying(true);
    }

    /** Pauses the preview and leaves the playhead where playback stopped. */
    private void stopPlaying() {
        PlaybackImpl preview = CutsceneEditor.preview();
        if (preview != null) {
            // Pauses, reads where the preview got to, seeks it to that same time and restores the
            // camera to the cameraView choice.
            preview.pause();
            CutsceneEditor.playhead = preview.time();
            preview.seek(CutsceneEditor.playhead);
            preview.setCameraEnabled(CutsceneEditor.cameraView);
        }
        setPlaying(false);
    }

    /**
     * Hides every chrome widget while playing and shows them again after; focus is cleared so no
     * hidden box keeps taking keys.
     */
    private void setPlaying(boolean playing) {
        this.playing = playing;
        for (AbstractWidget widget : this.chrome) {
            widget.visible = !playing;
        }
        if (playing) {
            setFocused(null);
        }
    }

    /**
     * Relies on keys being ordered by time: forward takes the first key more than 0.01 ticks
     * ahead, backward the last key more than 0.01 ticks behind. With keys at 0, 40 and 80 and the
     * playhead on 40, next picks 80 and previous picks 0.
     */
    private void step(int direction) {
        Key target = null;
        for (Key key : CutsceneEditor.keys) {
            if (direction > 0 && key.time > CutsceneEditor.playhead + 0.01f) {
                target = key;
                break;
            }
            if (direction < 0 && key.time < CutsceneEditor.playhead - 0.01f) {
                target = key;
            }
        }
        // With no key in that direction nothing changes.
        if (target != null) {
            CutsceneEditor.selected = target;
            CutsceneEditor.setPlayhead(target.time);
        }
    }

    /**
     * Without a player there is nobody to teleport.
     */
    private void goTo(Key key) {
        LocalPlayer player = this.minecraft.player;
        if (player == null) {
            return;
        }
        // Absolute coordinates; the feet go an eye height below the camera position.
        CameraPose pose = CutsceneEditor.worldPose(key);
        // Sends a tp command, so whether it works depends on the player's permissions; yaw is
        // wrapped into -180..180 and angles go out with one decimal.
        player.connection.sendCommand(
            String.format(
                Locale.ROOT,
                "tp @s %.3f %.3f %.3f %.1f %.1f",
                pose.position().x,
                pose.position().y - player.getEyeHeight(),
                pose.position().z,
                Mth.wrapDegrees(pose.yaw()),
                pose.pitch()
            )
        );
    }

    // Drawing --------------------------------------------------------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Sets the theme ConfigStyle draws with before anything below uses it.
        ConfigStyle.use(this.theme);
        // During playback only a hint bar is drawn, so the panels and timeline do not cover the
        // cutscene.
        if (this.playing) {
            // While playing only a hint bar is drawn over the world.
            Component hint = text("playing", "Playing: click or press any key to stop");
            int width = font.width(hint) + 12;
            // The bar is the hint's width plus 12, centred at the top margin.
            ConfigStyle.rect(graphics, (this.width - width) / 2, EDGE, width, 16, ConfigStyle.withAlpha(ConfigStyle.colors().bar(), 160));
            ConfigStyle.centeredText(graphics, font, hint, this.width / 2, EDGE + 4, width, ConfigStyle.colors().textDim());
            return;
        }
        extractPanels(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Fields are resynced every frame before drawing, so values changed by drags, key steps or
        // loads show without a rebuild.
        refreshFields();

        int frameWidth = this.width - 12;
        ConfigStyle.bar(graphics, EDGE, EDGE, frameWidth, TOP_HEIGHT);
        Component title = this.title.copy().withStyle(ChatFormatting.BOLD);
        // Accent strip to the left of the bold title.
        ConfigStyle.rect(graphics, 12, 13, 2, 10, ConfigStyle.accent());
        graphics.text(font, title, 18, 14, ConfigStyle.colors().text(), false);

        // The status line takes what the top bar has left between the name box and the
        // buttons; without room it is skipped rather than drawn over them.
        int statusX = EDGE + 14 + font.width(title) + 8 + 92 + 8;
        int statusWidth = this.width - EDGE - 2 - 124 - 6 - statusX;
        if (statusWidth > 30) {
            // A recent message wins; otherwise the bar shows the unsaved-changes hint when dirty,
            // or nothing.
            boolean fresh = this.status != null && System.currentTimeMillis() < this.statusUntil;
            Component shown = fresh
                ? this.status
                : (CutsceneEditor.dirty
                    ? text("unsaved", "Unsaved changes")
                    : Component.empty());
            ConfigStyle.text(
                graphics,
                font,
                shown,
                statusX,
                14,
                statusWidth,
                fresh ? ConfigStyle.colors().text() : ConfigStyle.colors().textMuted()
            );
        }

        int panelsY = panelsY();
        // The scene panel has a fixed height of 130, fitting its title and six rows of fields.
        ConfigStyle.panel(graphics, EDGE, panelsY, SCENE_WIDTH, 130);
        graphics.text(
            font,
            text("scene", "Scene").copy().withStyle(ChatFormatting.BOLD),
            12,
            panelsY + 4,
            ConfigStyle.colors().text(),
            false
        );

        Key selected = CutsceneEditor.selected;
        if (selected != null) {
            // The inspector heading numbers keys from 1, by their position in the key list.
            ConfigStyle.panel(graphics, keyPanelX(), panelsY, KEY_WIDTH, 134);
            Component heading = Component.translatableWithFallback(
                "cutscene.coolcatcanvas.editor.keyframe",
                "Keyframe %s of %s",
                CutsceneEditor.keys.indexOf(selected) + 1,
                CutsceneEditor.keys.size()
            );
            graphics.text(
                font,
                heading.copy().withStyle(ChatFormatting.BOLD),
                keyPanelX() + 6,
                panelsY + 4,
                ConfigStyle.colors().text(),
                false
            );
        } else {
            // With no selection, a hint replaces the inspector: how to start when there are no
            // keys, how to pick one when there are.
            Component hint = CutsceneEditor.keys.isEmpty()
                ? text("empty", "Stand where the shot starts, look, and press + Keyframe")
                : text("none_selected", "Click a keyframe on the timeline to edit it");
            // The hint is capped so it never reaches over the scene panel on a narrow screen.
            int hintWidth = Math.min(font.width(hint) + 12, this.width - EDGE * 2 - SCENE_WIDTH - 8);
            int hintX = this.width - EDGE - hintWidth;
            ConfigStyle.rect(graphics, hintX, panelsY, hintWidth, 16, ConfigStyle.withAlpha(ConfigStyle.colors().bar(), 192));
            ConfigStyle.text(graphics, font, hint, hintX + 6, panelsY + 4, hintWidth - 12, ConfigStyle.colors().textDim());
        }

        for (Label label : this.labels) {
            graphics.text(font, label.text, label.x, label.y, ConfigStyle.colors().textDim(), false);
        }

        extractTimeline(graphics, mouseX, mouseY);
    }

    private void extractTimeline(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int y = timelineY();
        ConfigStyle.panel(graphics, EDGE, y, this.width - EDGE * 2, TIMELINE_HEIGHT);

        // The playhead is shown to a tenth of a tick, and both values are also given in seconds at
        // 20 ticks per second.
        float duration = CutsceneEditor.duration();
        Component readout = Component.literal(
            String.format(
                Locale.ROOT,
                "%s / %s ticks   %.2fs / %.2fs",
                CutsceneEditor.format(Math.round(CutsceneEditor.playhead * 10.0f) / 10.0),
                CutsceneEditor.format(duration),
                CutsceneEditor.playhead / 20.0f,
                duration / 20.0f
            )
        );
        int readoutX = EDGE + 86;
        ConfigStyle.text(graphics, font, readout, readoutX, y + 9, this.width - EDGE - 6 - 184 - readoutX, ConfigStyle.colors().textDim());

        int left = trackLeft();
        int width = trackWidth();
        int rulerY = rulerY();
        int trackY = trackY();
        int trackBottom = trackBottom();
        ConfigStyle.rect(graphics, left - 4, trackY, width + 8, trackBottom - trackY, ConfigStyle.colors().field());

        // Shades the track past the end of the cutscene.
        int endX = timeToX(duration);
        // Only the part of the track past the cutscene's end is darkened, when that part is
        // visible.
        if (endX < left + width + 4) {
            graphics.fill(endX, trackY + 1, left + width + 3, trackBottom - 1, ConfigStyle.withAlpha(0xFF000000, 80));
        }

        // Ticks, at whatever spacing keeps the labels from sitting on top of each other.
        float perPixel = viewLength() / width;
        // Picks the smallest candidate step whose labels are at least 36 pixels apart, else the
        // largest: with a 226-tick view on 368 pixels, 20 ticks is about 33 pixels, so 40 is
        // chosen.
        int step = 5;
        for (int candidate : new int[] { 5, 10, 20, 40, 100, 200, 400, 1_000, 2_000, 4_000 }) {
            step = candidate;
            if (candidate / perPixel >= 36.0f) {
                break;
            }
        }
        for (int tick = 0; tick <= viewLength(); tick += step) {
            int x = timeToX(tick);
            graphics.fill(x, rulerY + 7, x + 1, trackBottom - 1, ConfigStyle.withAlpha(ConfigStyle.colors().text(), 40));
            graphics.text(font, Integer.toString(tick), x + 2, rulerY, ConfigStyle.colors().textMuted(), false);
        }

        // The path, as how each leg is travelled: a curve, a ruled line, or a jump.
        int middle = (trackY + trackBottom) / 2;
        List<Key> keys = CutsceneEditor.keys;
        for (int i = 1; i < keys.size(); i++) {
            Key key = keys.get(i);
            if (key.interpolation == Interpolation.CUT) {
                continue;
            }
            int color = ConfigStyle.withAlpha(
                key.interpolation == Interpolation.SMOOTH ? ConfigStyle.accent() : ConfigStyle.colors().text(),
                144
            );
            graphics.fill(timeToX(keys.get(i - 1).time), middle, timeToX(key.time), middle + 1, color);
        }

        // Keyframes. Hit and drawn by the same position, so a click lands where it looks.
        boolean overTrack = mouseY >= trackY && mouseY < trackBottom;
        for (Key key : keys) {
            int x = timeToX(key.time);
            boolean hovered = overTrack
                && Math.abs(mouseX - x) <= KEY_HIT
                && this.dragging == null;
            boolean selected = key == CutsceneEditor.selected;
            int color = selected
                ? ConfigStyle.accent()
                : (hovered ? ConfigStyle.colors().text() : ConfigStyle.colors().textDim());
            // The selected key is drawn larger and gets a small inner diamond in a colour readable
            // on the accent.
            diamond(graphics, x, middle, selected ? 5 : 4, color);
            if (selected) {
                diamond(graphics, x, middle, 2, ConfigStyle.readableOn(ConfigStyle.accent()));
            }
            if (hovered) {
                graphics.setTooltipForNextFrame(
                    font,
                    Component.literal(CutsceneEditor.format(key.time) + " ticks"),
                    mouseX,
                    mouseY
                );
            }
        }

        // The playhead is a one-pixel line from just under the ruler labels down the track, with a
        // small cap on top.
        int playX = timeToX(CutsceneEditor.playhead);
        graphics.fill(playX, rulerY + 5, playX + 1, trackBottom, ConfigStyle.colors().text());
        graphics.fill(playX - 2, rulerY + 3, playX + 3, rulerY + 5, ConfigStyle.colors().text());
        graphics.fill(playX - 1, rulerY + 5, playX + 2, rulerY + 6, ConfigStyle.colors().text());
    }

    /**
     * Draws a filled diamond one row at a time, each row half-width radius - |row|: radius 4 gives
     * 9 rows, the middle one 9 pixels wide.
     */
    private static void diamond(GuiGraphicsExtractor graphics, int centerX, int centerY, int radius, int color) {
        for (int row = -radius; row <= radius; row++) {
            int half = radius - Math.abs(row);
            graphics.fill(centerX - half, centerY + row, centerX + half + 1, centerY + row + 1, color);
        }
    }

    // Input ----------------------------------------------------------------------

    /** The keyframe nearest {@code mouseX} on the track, if one is within reach. */
    private @Nullable Key keyAt(double mouseX, double mouseY) {
        // Only the track band counts; a press on the ruler above it finds no key and scrubs
        // instead.
        if (mouseY < trackY() || mouseY >= trackBottom()) {
            return null;
        }
        Key nearest = null;
        // Starts just past KEY_HIT so a key exactly 4 pixels away still counts; since ties
        // replace, the later of two equally close keys wins.
        double best = KEY_HIT + 0.5;
        for (Key key : CutsceneEditor.keys) {
            double distance = Math.abs(mouseX - timeToX(key.time));
            if (distance <= best) {
                best = distance;
                nearest = key;
            }
        }
        return nearest;
    }

    private boolean overTimeline(double mouseX, double mouseY) {
        // Covers the ruler and the track across the panel's width.
        return mouseY >= rulerY() && mouseY < trackBottom() && mouseX >= EDGE && mouseX < this.width - EDGE;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While playing, any click only stops playback and is consumed.
        if (this.playing) {
            stopPlaying();
            return true;
        }
        // Widgets get the click first, so buttons and boxes over the timeline keep working.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        // Clicking anywhere no widget takes leaves a field being typed in.
        setFocused(null);
        // Only the left button acts on the timeline.
        if (event.button() != 0 || !overTimeline(event.x(), event.y())) {
            return false;
        }

        Key key = keyAt(event.x(), event.y());
        // Grabbing a key selects it, moves the playhead onto it and starts a drag.
        if (key != null) {
            CutsceneEditor.selected = key;
            CutsceneEditor.setPlayhead(key.time);
            this.dragging = key;
        } else {
            // Empty track: the playhead jumps to the nearest whole tick, and a double
            // click adds a keyframe there.
            this.scrubbing = true;
            // The playhead jumps to the nearest whole tick under the mouse.
            CutsceneEditor.setPlayhead(Math.round(xToTime(event.x())));
            // When a double click adds a key, scrubbing ends so a following drag does not move the
            // playhead off the new key.
            if (doubleClick && CutsceneEditor.addKeyAtPlayhead() != null) {
                this.scrubbing = false;
            }
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (this.dragging != null) {
            // Keys stay where clicking put them on unless dragged: only a drag onto a
            // new tick changes the time (and it stays whole).
            float time = Math.round(xToTime(event.x()));
            Key key = this.dragging;
            int index = CutsceneEditor.keys.indexOf(key);
            // Clamped to stay at least one tick after the previous key and one before the next, so
            // the list keeps its time order: with neighbours at 20 and 60, a drag to 70 stores 59.
            if (index > 0) {
                time = Math.max(time, CutsceneEditor.keys.get(index - 1).time + 1.0f);
            }
            if (index >= 0 && index < CutsceneEditor.keys.size() - 1) {
                time = Math.min(time, CutsceneEditor.keys.get(index + 1).time - 1.0f);
            }
            // Only a real change to a non-negative time is stored, marked changed and followed by
            // the playhead.
            if (time != key.time && time >= 0.0f) {
                key.time = time;
                CutsceneEditor.changed();
                CutsceneEditor.setPlayhead(key.time);
            }
            return true;
        }
        if (this.scrubbing) {
            // Shift scrubs smoothly, without snapping to whole ticks.
            CutsceneEditor.setPlayhead(event.hasShiftDown() ? xToTime(event.x()) : Math.round(xToTime(event.x())));
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releases that end no drag or scrub pass on to the widgets.
        if (this.dragging == null && !this.scrubbing) {
            return super.mouseReleased(event);
        }
        // Both drag modes end together on any button release.
        this.dragging = null;
        this.scrubbing = false;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While playing, any key only stops playback and is consumed.
        if (this.playing) {
            stopPlaying();
            return true;
        }
        // While a text box has focus, Space, Delete and the arrow keys are left to the box.
        boolean typing = getFocused() instanceof EditBox box && box.isFocused();
        if (!typing) {
            if (event.key() == GLFW.GLFW_KEY_SPACE) {
                play();
                return true;
            }
            // Delete removes the selected key and rebuilds the widgets bound to it.
            if (event.key() == GLFW.GLFW_KEY_DELETE && CutsceneEditor.selected != null) {
                CutsceneEditor.delete(CutsceneEditor.selected);
                rebuildWidgets();
                return true;
            }
            // Left and right arrows step between keyframes the same way the transport buttons do.
            if (event.isLeft() || event.isRight()) {
                step(event.isRight() ? 1 : -1);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    /** A labelled field, the value feeding the box back every frame it is not focused. */
    private record Field(StyledEditBox box, DoubleSupplier value) {}

    /** A label drawn beside a field, at the given text position. */
    private record Label(Component text, int x, int y) {}
}
