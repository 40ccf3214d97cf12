package net.lannetra.coolcatcanvas.internal.client.cutscene.editor;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.lannetra.coolcatcanvas.api.client.vfx.VfxDraw;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxFrame;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxMaterial;
import net.lannetra.coolcatcanvas.api.client.vfx.WorldVfx;
import net.lannetra.coolcatcanvas.api.cutscene.CameraKeyframe;
import net.lannetra.coolcatcanvas.api.cutscene.CameraPose;
import net.lannetra.coolcatcanvas.api.cutscene.Cutscene;
import net.lannetra.coolcatcanvas.api.cutscene.Interpolation;
import net.lannetra.coolcatcanvas.api.cutscene.ValueTrack;
import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.coolcatcanvas.internal.client.cutscene.CutsceneFiles;
import net.lannetra.coolcatcanvas.internal.client.cutscene.CutsceneManager;
import net.lannetra.coolcatcanvas.internal.client.cutscene.PlaybackImpl;
import net.lannetra.coolcatcanvas.internal.client.gui.style.DropdownScreen;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.lannetra.coolcatcore.api.client.registry.KeyMappingRegistry;
import net.lannetra.coolcatcore.internal.config.client.ClientConfigManager;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The client-side state of the cutscene editor: the keyframes and metadata of the cutscene being
 * edited and its live preview. Re-opening the editor resumes the current edit.
 */
public final class CutsceneEditor {
    private static final KeyMapping OPEN = new KeyMapping(
        "key.coolcatcanvas.cutscene_editor", InputConstants.UNKNOWN.getValue(), KeyMapping.Category.MISC);

    /// Draws the edited path in the world.
    private static final ResourceLocation PATH_RENDERER = CoolCatCanvas.rl("cutscene_editor_path");

    /// Soft dots and beams for the path preview.
    private static final VfxMaterial DOT = VfxMaterial.alpha(VfxMaterial.GLOW).withSoftness(0.1f);
    private static final VfxMaterial LINE = VfxMaterial.alpha(VfxMaterial.STREAK).withSoftness(0.1f);
    private static final VfxMaterial RING = VfxMaterial.alpha(VfxMaterial.RING).withSoftness(0.1f);

    /// How many ticks after the last keyframe a new, auto-timed one lands.
    static final float NEW_KEY_GAP = 40f;

    private static final int PATH_COLOR = 0xD07FD4FF;
    private static final int KEY_COLOR = 0xFFFFC857;
    private static final int SELECTED_COLOR = 0xFFFFFFFF;

    /// The editor is in use (screen or timeline HUD). Client-local, never synced.
    static boolean active = false;

    /// One keyframe under edit. Position and yaw are relative to the scene origin.
    static final class Key {
        float time;
        double x, y, z;
        float yaw, pitch, roll, fov;
        Easing easing = Easing.SINE_IN_OUT;
        Interpolation interpolation = Interpolation.SMOOTH;

        CameraKeyframe toKeyframe() {
            // fov is clamped only here. The stored value keeps whatever was typed.
            return new CameraKeyframe(time, new Vec3(x, y, z), yaw, pitch, roll,
                Mth.clamp(fov, 0, 170), easing, interpolation);
        }

        static Key of(CameraKeyframe keyframe) {
            Key key = new Key();
            key.time = keyframe.time();
            key.x = keyframe.position().x;
            key.y = keyframe.position().y;
            key.z = keyframe.position().z;
            key.yaw = keyframe.yaw();
            key.pitch = keyframe.pitch();
            key.roll = keyframe.roll();
            key.fov = keyframe.fov();
            key.easing = keyframe.easing();
            key.interpolation = keyframe.interpolation();
            return key;
        }
    }

    static String name = "untitled";
    static final List<Key> keys = new ArrayList<>();
    static @Nullable Key selected;
    static float playhead;

    /// The scene being edited; fade tracks and metadata not touched here carry over from it.
    private static @Nullable Cutscene template;

    /// The metadata the editor exposes.
    static float letterbox = Cutscene.CINEMATIC_ASPECT;
    static boolean hideHud = true;
    static float blendIn;
    static float blendOut;

    /// Ticks of dead time after the last keyframe.
    static float endHold;

    /// Fade in/out are applied once the user touches them: until then, the source scene's
    /// fade tracks are kept as they are.
    static float fadeIn;
    static float fadeOut;
    private static boolean fadeEdited;

    static Vec3 origin = Vec3.ZERO;
    static float originYaw;

    /// Whether the preview moves the camera.
    static boolean cameraView = true;

    /// Edits since the last save.
    static boolean dirty;

    /// The live preview of the scene under edit.
    private static @Nullable PlaybackImpl preview;

    /**
     * built is only meaningful while builtStale is false. changed() sets it stale after every
     * edit.
     */
    private static @Nullable Cutscene built;
    private static boolean builtStale = true;

    /**
     * This is the K key's state on the previous tick, used for edge detection.
     */
    private static boolean addKeyWasDown;

    private CutsceneEditor() {
    }

    public static void init() {
        KeyMappingRegistry.register(OPEN);
        WorldVfx.register(PATH_RENDERER, CutsceneEditor::renderPath);
    }

    public static void open() {
        Minecraft minecraft = Minecraft.getInstance();
        // The editor needs both a player and a level. openLater only checks for the player.
        if (minecraft.player == null || minecraft.level == null) return;
        active = true;
        minecraft.setScreen(new CutsceneEditorScreen());
    }

    /// Postponed open through the config manager.
    public static void openLater() {
        if (Minecraft.getInstance().player == null) return;
        active = true;
        ClientConfigManager.openLater(CutsceneEditorScreen::new);
    }

    static void exit() {
        // The keys and metadata stay, so opening again resumes the same edit.
        active = false;
        dropPreview();
    }

    static void startNew() {
        keys.clear();
        selected = null;
        playhead = 0;
        template = null;
        name = "untitled";
        letterbox = Cutscene.CINEMATIC_ASPECT;
        hideHud = true;
        blendIn = blendOut = 0;
        endHold = 0;
        fadeIn = fadeOut = 0;
        fadeEdited = false;
        origin = Vec3.ZERO;
        originYaw = 0;
        dirty = false;
        changed(false);
    }

    static void load(String newName, Cutscene cutscene) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Everything is reset first, so nothing from the previous edit leaks into the loaded
        // scene.
        startNew();
        name = newName;
        template = cutscene;
        for (CameraKeyframe keyframe : cutscene.keyframes()) keys.add(Key.of(keyframe));
        letterbox = cutscene.letterbox();
        hideHud = cutscene.hideHud();
        blendIn = cutscene.blendIn();
        blendOut = cutscene.blendOut();
        // The dead time is whatever the source scene ran past its last key. A 100-tick scene whose
        // last key sits at 80 gives 20. A shorter duration clamps to 0.
        endHold = Math.max(0, cutscene.duration() - lastKeyTime());
        // Only player-anchored scenes take their origin from the player. Other anchors keep the
        // zero origin that startNew set.
        if (player != null) switch (cutscene.anchor()) {
            case PLAYER -> origin = player.position();
            case PLAYER_FACING -> {
                origin = player.position();
                originYaw = player.getYRot();
            }
            default -> {}
        }
        selected = keys.isEmpty() ? null : keys.getFirst();
        dirty = false;
        changed(false);
    }

    /// Writes the edited scene to the config folder; the returned message is the outcome.
    static Component save() {
        Cutscene cutscene = build();
        if (cutscene == null) {
            return Component.translatableWithFallback("cutscene.coolcatcanvas.editor.save.empty",
                "Add a keyframe first");
        }
        // The name is checked before anything is written. dirty is only cleared once the file is
        // saved.
        if (!CutsceneFiles.isValidName(name)) {
            return Component.translatableWithFallback("cutscene.coolcatcanvas.editor.save.bad_name",
                "Name it with a-z, 0-9, _ and - only");
        }
        try {
            Path file = CutsceneFiles.save(name, cutscene);
            dirty = false;
            return Component.translatableWithFallback("cutscene.coolcatcanvas.editor.save.done",
                "Saved to %s", "config/coolcatcanvas/cutscenes/" + file.getFileName());
        } catch (IOException | RuntimeException e) {
            CoolCatCanvas.LOGGER.warn("Couldn't save the cutscene {}", name, e);
            return Component.translatableWithFallback("cutscene.coolcatcanvas.editor.save.failed",
                "Couldn't save: %s", String.valueOf(e.getMessage()));
        }
    }

    /// The time of the last keyframe, or 0.
    static float lastKeyTime() {
        float time = 0;
        for (Key key : keys) time = Math.max(time, key.time);
        return time;
    }

    static float duration() {
        float duration = lastKeyTime() + endHold;
        // A scene with no length, such as a single key at 0 with no hold, still reports 20 ticks.
        // This gives the playhead room.
        return duration > 0 ? duration : 20f;
    }

    /// The edited data changed: marks the edit, normalizes times and refreshes the live preview.
    static void changed() {
        changed(true);
    }

    /// `edit` false when the state was reset or loaded rather than edited.
    private static void changed(boolean edit) {
        if (edit) dirty = true;
        // Sorting and then nudging each time to at least one tick past its predecessor keeps
        // keyframe times strictly increasing. For example, times 0, 0 and 0.5 become 0, 1 and 2.
        keys.sort(Comparator.comparingDouble(key -> key.time));
        for (int i = 1; i < keys.size(); i++) {
            if (keys.get(i).time <= keys.get(i - 1).time) keys.get(i).time = keys.get(i - 1).time + 1;
        }
        // Removing or retiming keys can shorten the duration, so the playhead is pulled back
        // inside it.
        playhead = Mth.clamp(playhead, 0, duration());
        builtStale = true;
        if (preview != null) {
            Cutscene cutscene = build();
            if (cutscene == null) dropPreview();
            else preview.setCutscene(cutscene, origin, originYaw);
        }
    }

    /// The fade fields are now shown explicitly: from here on they win over the source scene.
    static void markFadeEdited() {
        fadeEdited = true;
    }

    /// The scene as of the editor state, or null when there are no keyframes yet.
    static @Nullable Cutscene build() {
        // The cache is marked fresh before building. A build that returns null or throws stays
        // cached as null until the next changed() call.
        if (!builtStale) return built;
        builtStale = false;
        built = null;
        if (keys.isEmpty()) return null;
        try {
            // Starting from the source scene keeps every field the editor doesn't expose.
            Cutscene.Builder builder = template != null ? template.toBuilder() : Cutscene.builder();
            builder.keyframes(keys.stream().map(Key::toKeyframe).toList())
                .duration(duration())
                .letterbox(Math.max(0, letterbox))
                .hideHud(hideHud)
                .blendIn(Math.max(0, blendIn))
                .blendOut(Math.max(0, blendOut));
            // Until the fade is edited, the source scene's fade stays; after it, the explicit
            // fields are authoritative.
            if (fadeEdited || template == null) {
                builder.fade(ValueTrack.EMPTY)
                    .fadeIn(Math.max(0, fadeIn))
                    .fadeOut(Math.max(0, fadeOut));
            }
            built = builder.build();
        } catch (IllegalArgumentException e) {
            CoolCatCanvas.LOGGER.debug("The edited cutscene can't be built: {}", e.getMessage());
        }
        return built;
    }

    /// Adds a keyframe from the player's current view, timed after the last one.
    static @Nullable Key addKeyFromView() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return null;
        Key key = new Key();
        // The first key lands at 0. Later ones land a gap after the last key, rounded to a whole
        // tick: a last key at 35.2 gives 75.
        key.time = keys.isEmpty() ? 0 : (float) Math.round(lastKeyTime() + NEW_KEY_GAP);
        setToView(key, player);
        keys.add(key);
        selected = key;
        playhead = key.time;
        changed();
        // Seeking after changed() makes a rebuilt preview jump straight to the new key.
        if (preview != null) preview.seek(playhead);
        return key;
    }

    /// Adds a keyframe holding whatever the scene shows at the playhead, or none when a keyframe
    /// already sits there. Without a built scene there is nothing to sample, so it falls back to
    /// {@link #addKeyFromView}.
    static @Nullable Key addKeyAtPlayhead() {
        Cutscene cutscene = build();
        if (cutscene == null) return addKeyFromView();
        for (Key existing : keys) {
            // A key within half a tick of the playhead counts as already there, so this returns
            // null instead of stacking a duplicate.
            if (Math.abs(existing.time - playhead) < 0.5f) return null;
        }
        CameraPose pose = cutscene.poseAt(playhead, 0);
        Key key = new Key();
        // Rounding can land on an existing key's tick. changed() then spaces the equal times one
        // tick apart.
        key.time = (float) Math.round(playhead);
        key.x = round3(pose.position().x);
        key.y = round3(pose.position().y);
        key.z = round3(pose.position().z);
        key.yaw = round1(Mth.wrapDegrees(pose.yaw()));
        key.pitch = round1(pose.pitch());
        key.roll = round1(pose.roll());
        // A sampled fov of 1 or less is stored as 0, the value a new Key starts with.
        key.fov = pose.fov() <= 1 ? 0 : round1(pose.fov());
        keys.add(key);
        selected = key;
        changed();
        return key;
    }

    /// Moves a keyframe to the current player view (position relative to the origin).
    static void setToView(Key key, LocalPlayer player) {
        // This inverts worldPose. The offset from the origin is rotated by -originYaw, so the key
        // still plays back from this eye position when the origin is turned. Roll and fov are left
        // as they were.
        Vec3 rel = CameraPose.rotate(player.getEyePosition().subtract(origin), -originYaw);
        key.x = round3(rel.x);
        key.y = round3(rel.y);
        key.z = round3(rel.z);
        key.yaw = round1(Mth.wrapDegrees(player.getYRot() - originYaw));
        key.pitch = round1(player.getXRot());
    }

    static void delete(Key key) {
        int index = keys.indexOf(key);
        if (index < 0) return;
        keys.remove(index);
        // Selection passes to the key that took the deleted one's index, or to the new last key.
        if (selected == key) selected = keys.isEmpty() ? null : keys.get(Math.min(index, keys.size() - 1));
        changed();
    }

    /// The keyframe's world pose, the way the cutscene plays it at the origin.
    static CameraPose worldPose(Key key) {
        return new CameraPose(new Vec3(key.x, key.y, key.z), key.yaw, key.pitch, key.roll, key.fov)
            .transformed(origin, originYaw);
    }

    private static double round3(double value) {
        // This rounds to three decimals: 1.23456 becomes 1.235.
        return Math.round(value * 1000) / 1000.0;
    }

    private static float round1(float value) {
        // This rounds to one decimal: 12.34 becomes 12.3.
        return Math.round(value * 10) / 10f;
    }

    /// A number as shown in a field: trailing zeros dropped, never in scientific notation.
    static String format(double value) {
        String text = String.format(Locale.ROOT, "%.3f", value);
        // Trailing zeros and a bare point are stripped: 1.500 becomes "1.5" and 2.000 becomes "2".
        // A tiny negative such as -0.0001 formats as "-0.000" and ends up as "-0".
        if (text.contains(".")) text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        return text.equals("-0") ? "0" : text; // a rounding artifact, not a value
    }

    /// The live preview; starts lazily, rebuilding the scene if it might have gone stale.
    static @Nullable PlaybackImpl preview() {
        // A preview stopped elsewhere is discarded here, and a fresh one is started from the
        // current playhead.
        if (preview != null && !preview.isActive()) preview = null; // stopped from outside
        if (preview == null) {
            Cutscene cutscene = build();
            if (cutscene == null) return null;
            preview = CutsceneManager.preview(cutscene, origin, originYaw, playhead);
        }
        // The camera setting is reapplied on every call, so toggling cameraView takes effect the
        // next time the preview is fetched.
        preview.setCameraEnabled(cameraView);
        return preview;
    }

    static void dropPreview() {
        if (preview != null) preview.stop();
        preview = null;
    }

    /// Moves the playhead, the running preview follows on the spot.
    static void setPlayhead(float time) {
        playhead = Mth.clamp(time, 0, duration());
        if (preview != null) {
            // Seeking always pauses, so scrubbing never leaves the preview running from the new
            // spot.
            preview.pause();
            preview.seek(playhead);
        }
    }

    private static boolean screenOpen(Minecraft minecraft) {
        Screen screen = minecraft.screen;
        if (screen instanceof DropdownScreen<?> dropdown) {
            screen = dropdown.overlayParent(); // the screen stays open behind a dropdown panel
        }
        return screen instanceof CutsceneEditorScreen;
    }

    public static void tick(Minecraft minecraft) {
        while (OPEN.consumeClick()) {
            // Opening needs no other screen up and no cutscene holding the input.
            if (minecraft.screen == null && !CutsceneManager.locksInput()) open();
        }
        if (!active) return;
        // With no world the edit cannot be previewed, so the editor deactivates. The keys are
        // kept.
        if (minecraft.level == null) {
            exit();
            return;
        }
        // With the screen closed the editor stays active in HUD mode, but the preview camera is
        // released.
        if (!screenOpen(minecraft)) {
            dropPreview();
        }

        // K adds a keyframe from the current view.
        boolean addKeyDown = minecraft.screen == null && CutsceneManager.current() == null
            && minecraft.isWindowActive()
            && InputConstants.isKeyDown(minecraft.getWindow(), InputConstants.KEY_K);
        // This fires on the press edge only. Holding K adds a single key, not one per tick.
        if (addKeyDown && !addKeyWasDown) {
            Key added = addKeyFromView();
            if (added != null) {
                minecraft.gui.setOverlayMessage(Component.translatableWithFallback(
                    "cutscene.coolcatcanvas.editor.added", "Keyframe %s added at %s ticks",
                    keys.indexOf(added) + 1, format(added.time)), false);
            }
        }
        // The state is stored even when the key is ignored. A press made while a screen was open
        // cannot fire on the tick the screen closes.
        addKeyWasDown = addKeyDown;
    }

    /// The reminder that an edit is in progress while the editor screen is closed.
    public static void extractHud(GuiGraphicsExtractor graphics, Minecraft minecraft) {
        if (!active || minecraft.screen != null || minecraft.options.hideGui) return;
        Font font = minecraft.font;
        // The timeline shortcut is only mentioned when the open key is bound.
        Component text = OPEN.isUnbound()
            ? Component.translatableWithFallback("cutscene.coolcatcanvas.editor.hud",
                "Cutscene editor: %s keyframes  |  K: add one here", keys.size())
            : Component.translatableWithFallback("cutscene.coolcatcanvas.editor.hud.key",
                "Cutscene editor: %s keyframes  |  K: add one here  |  %s: timeline",
                keys.size(), OPEN.getTranslatedKeyMessage());
        int w = font.width(text) + 12;
        int x = (graphics.guiWidth() - w) / 2;
        graphics.fill(x, 4, x + w, 18, 0xA0101418);
        graphics.fill(x, 17, x + w, 18, PATH_COLOR);
        graphics.text(font, text, x + 6, 7, 0xFFE8EEF4, false);
    }

    private static void renderPath(VfxFrame frame) {
        // The path is drawn only while editing, with keys present, and never over a playing
        // cutscene.
        if (!(active && !keys.isEmpty() && CutsceneManager.current() == null)) return;

        // Hidden while the preview moves the camera; the free camera sees it again.
        if (preview != null && cameraView) return;

        Cutscene cutscene = build();
        if (cutscene == null) return;
        VfxDraw dots = frame.draw(DOT);

        // The curve, sampled densely enough to never be mistaken for the keyframes.
        float start = keys.getFirst().time;
        float end = lastKeyTime();
        // The step is at least one tick, and at most about 600 dots are drawn. A 1200-tick span
        // uses a step of 2, while a 100-tick span gives 100 dots at one tick each. The last key's
        // own time is excluded.
        float step = Math.max(1f, (end - start) / 600f);
        for (float time = start; time < end; time += step) {
            Vec3 position = cutscene.poseAt(time, 70f).transformed(origin, originYaw).position();
            dots.billboard(position, 0.07f, PATH_COLOR);
        }

        // The keyframes, with their look direction as beams.
        VfxDraw lines = frame.draw(LINE);
        for (Key key : keys) {
            CameraPose pose = worldPose(key);
            int color = key == selected ? SELECTED_COLOR : KEY_COLOR;
            dots.billboard(pose.position(), key == selected ? 0.30f : 0.20f, color);
            // The beam's end colour drops the alpha byte, so it fades out towards its tip.
            lines.beam(pose.position(), pose.position().add(pose.forward().scale(1.5)), 0.12f, color, color & 0xFFFFFF);
        }

        // The live preview's camera at the playhead.
        if (preview != null) {
            CameraPose pose = cutscene.poseAt(playhead, 70f).transformed(origin, originYaw);
            frame.draw(RING).billboard(pose.position(), 0.35f, SELECTED_COLOR);
            lines.beam(pose.position(), pose.position().add(pose.forward().scale(2.5)),
                0.10f, SELECTED_COLOR, 0xFFFFFF);
        }
    }
}
