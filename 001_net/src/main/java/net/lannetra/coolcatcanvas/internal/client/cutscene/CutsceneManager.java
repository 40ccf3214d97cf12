/*
 * Runs cutscene playback on the client by keeping a single current playback and resolving
 * cutscenes from a runtime map, a resource-loaded map and cutscene files. The handlers registered
 * in init do the per-tick work: the tick-start handler releases key mappings while the playback
 * locks input, and the tick-end handler advances letterbox, overlay and editor, counts the skip
 * hold and then ticks the playback. camera, given a partial tick, stores a blend weight and field
 * of view that fov and hasCamera read afterwards, so camera must run first in a frame. end clears
 * the slot, restores keys, fires the ended event and reports server-started cutscenes back.
 */
package net.lannetra.coolcatcanvas.internal.client.cutscene;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.lannetra.coolcatcanvas.api.client.cutscene.CutscenePlayback;
import net.lannetra.coolcatcanvas.api.cutscene.CameraPose;
import net.lannetra.coolcatcanvas.api.cutscene.Cutscene;
import net.lannetra.coolcatcanvas.api.cutscene.CutsceneEndReason;
import net.lannetra.coolcatcanvas.api.event.v2.client.CutsceneEvents;
import net.lannetra.coolcatcanvas.internal.client.cutscene.editor.CutsceneEditor;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.lannetra.coolcatcanvas.internal.cutscene.CutsceneEndedPayload;
import net.lannetra.coolcatcanvas.internal.cutscene.CutscenePayload;
import net.lannetra.coolcatcore.api.client.registry.KeyMappingRegistry;
import net.lannetra.coolcatcore.api.command.ModCommands;
import net.lannetra.coolcatcore.api.event.v2.client.ClientCommandEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientPlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientTickEvents;
import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.coolcatcore.api.platform.Platform;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The cutscene runtime: playback state, input locking, ticking, the
 * render-time camera query, server interop, the skip bind, the reload
 * listener and the editor lifecycle.
 *
 * <p>One cutscene plays at a time; starting another replaces the current one
 * with reason {@link CutsceneEndReason#REPLACED}. While a playback locks
 * input, every key mapping is released each client tick and restored when
 * the playback ends.
 *
 * <p>Cutscenes come from three sources, resolved in this order:
 * runtime registration, then JSON resources under {@code cutscene/},
 * then cutscene files.
 */
public final class CutsceneManager {
    /** Ticks the skip key must be held before the cutscene is skipped. */
    static final int SKIP_TICKS = 20;

    /**
     * Maps resource paths under cutscene/ with a .json extension to ids without prefix or
     * extension, so cutscene/intro.json in a namespace becomes that namespace's intro id.
     */
    private static final FileToIdConverter RESOURCES = FileToIdConverter.json("cutscene");
    /**
     * The single skip mapping; init registers it, and isSkipKeyDown reads its bound key to poll
     * the device directly.
     */
    private static final SkipKey SKIP = new SkipKey();

    /**
     * Insertion-ordered so ids() lists registrations in the order they were made; these entries
     * win over resource and file entries with the same id in get.
     */
    private static final Map<ResourceLocation, Cutscene> REGISTERED = new LinkedHashMap<>();
    /**
     * Replaced as a whole by reload instead of being mutated, so lookups see either the old or the
     * new map; empty until the first reload.
     */
    private static Map<ResourceLocation, Cutscene> fromResources = Map.of();

    /**
     * The one playback slot; it may hold an editor preview, which current() hides from API
     * callers.
     */
    private static @Nullable PlaybackImpl current;
    /**
     * Written by camera() each call and read by fov and hasCamera; end zeroes it so fov falls back
     * to vanilla at once.
     */
    private static float cameraWeight;
    private static float cameraFov;

    private CutsceneManager() {}

    // region bootstrap

    public static void init() {
        KeyMappingRegistry.register(SKIP);

        ClientTickEvents.START.register(CutsceneManager::startTick);
        ClientTickEvents.END.register(CutsceneManager::endTick);
        // Leaving ends the playback with LEFT_WORLD, which in end skips the overlay leave
        // transition and the server report.
        ClientPlayerEvents.LEAVE.register(player -> {
            if (current != null) end(current, CutsceneEndReason.LEFT_WORLD);
            LetterboxManager.reset();
            CutsceneOverlay.reset();
        });

        CutsceneEditor.init();

        // The debug commands below are only registered in a development environment.
        if (!Platform.isDevelopmentEnvironment()) return;
        ModCommands.registerClient("coolcatcanvas", "coolcatcanvas", (root, context) -> {
            // Raw builder: the command tree doesn't depend on the source type.
            root.then((LiteralArgumentBuilder) LiteralArgumentBuilder.literal("cutscene")
                    .then(LiteralArgumentBuilder.literal("play")
                            .then(RequiredArgumentBuilder.argument("id", StringArgumentType.greedyString())
                                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                            ids().stream().map(ResourceLocation::toString), builder))
                                    .executes(ctx -> {
                                        // tryParse yields null for a malformed id, which falls
                                        // through to the same error as an unknown id.
                                        ResourceLocation id = ResourceLocation.tryParse(StringArgumentType.getString(ctx, "id"));
                                        // A null origin makes play derive origin and yaw from the
                                        // cutscene's anchor, so the 0 yaw passed here is
                                        // discarded.
                                        if (id != null && play(id, null, 0.0F, false) != null) return 1;
                                        ClientCommandEvents.sendError(Component.literal("No cutscene with that id"));
                                        return 0;
                                    })))
                    .then(LiteralArgumentBuilder.literal("stop")
                            .executes(ctx -> {
                                // Stops whatever is current, previews included.
                                if (current != null) current.stop();
                                return 1;
                            }))
                    .then(LiteralArgumentBuilder.literal("editor")
                            .executes(ctx -> {
                                CutsceneEditor.openLater();
                                return 1;
                            })));
        });
    }

    // endregion

    // region registry

    public static void register(ResourceLocation id, Cutscene cutscene) {
        // A second registration under the same id replaces the first.
        REGISTERED.put(id, cutscene);
    }

    public static void unregister(ResourceLocation id) {
        REGISTERED.remove(id);
    }

    public static @Nullable Cutscene get(ResourceLocation id) {
        Cutscene cutscene = REGISTERED.get(id);
        // Lookup order is registered, then resources, then cutscene files; the first hit wins.
        if (cutscene == null) cutscene = fromResources.get(id);
        return cutscene != null ? cutscene : CutsceneFiles.get(id);
    }

    public static Set<ResourceLocation> ids() {
        // A fresh set each call; ids present in several sources appear once, at the position of
        // their first source.
        Set<ResourceLocation> ids = new LinkedHashSet<>(REGISTERED.keySet());
        ids.addAll(fromResources.keySet());
        ids.addAll(CutsceneFiles.ids());
        return ids;
    }

    public static void reload(ResourceManager manager) {
        Map<ResourceLocation, Cutscene> loaded = new HashMap<>();
        for (Map.Entry<ResourceLocation, Resource> entry : RESOURCES.listMatchingResources(manager).entrySet()) {
            ResourceLocation id = RESOURCES.fileToId(entry.getKey());
            // The reader is closed even when parsing fails; a broken file is logged and skipped
            // while the others still load.
            try (Reader reader = entry.getValue().openAsReader()) {
                loaded.put(id, CutsceneFiles.parse(JsonParser.parseReader(reader)));
            } catch (Exception e) {
                CoolCatCanvas.LOGGER.error("Couldn't load the cutscene {} from {}: {}",
                        id, entry.getKey(), e.getMessage());
            }
        }
        // Swapped in only after every file was tried, so a reload never leaves a half-filled map
        // visible.
        fromResources = loaded;
    }

    // endregion

    // region playback

    public static @Nullable CutscenePlayback current() {
        // Previews count as no playback for API callers.
        return current != null && !current.preview ? current : null;
    }

    public static @Nullable PlaybackImpl currentImpl() {
        return current;
    }

    /**
     * Starts a known cutscene by id. A null origin anchors it according to
     * the cutscene's anchor.
     */
    public static @Nullable CutscenePlayback play(ResourceLocation id, @Nullable Vec3 origin, float yaw, boolean fromServer) {
        Cutscene cutscene = get(id);
        if (cutscene == null) {
            // Only logged at debug; handle turns the null result into a STOPPED report to the
            // server.
            CoolCatCanvas.LOGGER.debug("Asked to play unknown cutscene {}", id);
            return null;
        }
        return play(id, cutscene, origin, yaw, fromServer);
    }

    public static @Nullable CutscenePlayback play(
            @Nullable ResourceLocation id, Cutscene cutscene, @Nullable Vec3 origin, float yaw, boolean fromServer) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Without a player or level nothing starts and no event fires.
        if (player == null || minecraft.level == null) return null;

        try {
            // An interrupt cancels the start and leaves the current playback running; a throwing
            // listener is logged and the start goes on.
            if (CutsceneEvents.BEFORE_START.invoker().onBeforeStart(id, cutscene, fromServer).isInterrupt()) {
                return null;
            }
        } catch (RuntimeException e) {
            CoolCatCanvas.LOGGER.error("A listener of a cutscene about to start failed", e);
        }

        // The old playback ends only after the veto check, so a cancelled start never stops it.
        if (current != null) end(current, CutsceneEndReason.REPLACED);
        if (origin == null) {
            // For example PLAYER_FACING with the player at (10, 64, -3) and yaw 90 gives that
            // position and yaw 90; WORLD gives the world origin and yaw 0; PLAYER gives the
            // position and yaw 0.
            origin = switch (cutscene.anchor()) {
                case WORLD -> Vec3.ZERO;
                case PLAYER, PLAYER_FACING -> player.position();
            };
            yaw = switch (cutscene.anchor()) {
                case WORLD, PLAYER -> 0.0F;
                case PLAYER_FACING -> player.getYRot();
            };
        }

        if (minecraft.screen != null) {
            // An open container is closed through the player so its menu shuts properly; any other
            // screen is simply cleared.
            if (player.containerMenu != player.inventoryMenu) player.closeContainer();
            else minecraft.setScreen(null);
        }

        PlaybackImpl playback = new PlaybackImpl(cutscene, id, origin, yaw, fromServer, false);
        // Set before STARTED fires, so listeners already see this playback as current.
        current = playback;
        CutsceneOverlay.reset();
        try {
            CutsceneEvents.STARTED.invoker().onStarted(playback);
        } catch (RuntimeException e) {
            CoolCatCanvas.LOGGER.error("A listener of a cutscene starting failed", e);
        }
        return playback;
    }

    /**
     * Starts a paused preview for the editor at the given time. It fires no
     * cutscene events.
     */
    public static PlaybackImpl preview(Cutscene cutscene, Vec3 origin, float yaw, float time) {
        if (current != null) end(current, CutsceneEndReason.REPLACED);
        PlaybackImpl playback = new PlaybackImpl(cutscene, null, origin, yaw, false, true);
        // Paused before seeking so the preview holds the requested time.
        playback.pause();
        playback.seek(time);
        current = playback;
        CutsceneOverlay.reset();
        return playback;
    }

    static void end(PlaybackImpl playback, CutsceneEndReason reason) {
        // Makes end idempotent: a playback already finished returns here, so events and server
        // reports never fire twice.
        if (!playback.isActive()) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Shared state is only touched when this playback is still current; an older one still
        // finishes and fires its event.
        if (current == playback) {
            current = null;
            cameraWeight = 0.0F;
            // REPLACED skips the leave transition because the new playback resets the overlay, and
            // LEFT_WORLD because the leave handler resets it.
            if (reason != CutsceneEndReason.REPLACED && reason != CutsceneEndReason.LEFT_WORLD) {
                CutsceneOverlay.leave(playback);
            }
            // Restores the mappings of keys that are still held down.
            if (playback.locksInput() && minecraft.screen == null) KeyMapping.setAll();
        }
        playback.finish(reason);

        // Previews stop here, without events or network traffic.
        if (playback.preview) return;
        try {
            CutsceneEvents.ENDED.invoker().onEnded(playback, reason);
        } catch (RuntimeException e) {
            CoolCatCanvas.LOGGER.error("A listener of a cutscene ending failed", e);
        }
        // Only server-started cutscenes with an id are reported, never on leaving the world, and
        // only while a connection exists.
        if (playback.fromServer && playback.id() != null
                && reason != CutsceneEndReason.LEFT_WORLD
                && minecraft.getConnection() != null) {
            Network.sendToServer(new CutsceneEndedPayload(playback.id(), reason));
        }
    }

    // endregion

    // region network

    public static void handle(CutscenePayload payload) {
        // An empty id is a stop request; it leaves editor previews alone.
        if (payload.id().isEmpty()) {
            if (current != null && !current.preview) current.stop();
            return;
        }
        ResourceLocation id = payload.id().get();
        Vec3 origin = payload.origin().orElse(null);
        // An inline cutscene in the payload is played directly; otherwise the id is looked up
        // locally.
        CutscenePlayback playback = payload.cutscene().isPresent()
                ? play(id, payload.cutscene().get(), origin, payload.yaw(), true)
                : play(id, origin, payload.yaw(), true);
        // Tells the server that the requested cutscene didn't start.
        if (playback == null && Minecraft.getInstance().getConnection() != null) {
            Network.sendToServer(new CutsceneEndedPayload(id, CutsceneEndReason.STOPPED));
        }
    }

    // endregion

    // region tick

    private static void startTick(Minecraft minecraft) {
        // Keeps mappings released while input is locked and no screen is open.
        if (current != null && current.locksInput() && minecraft.screen == null) {
            // Runs at every tick start because input handling can press mappings again during the
            // tick.
            KeyMapping.releaseAll();
        }
    }

    private static void endTick(Minecraft minecraft) {
        // These advance before the playback check so they keep ticking with no cutscene playing.
        LetterboxManager.tick();
        CutsceneOverlay.tick();
        CutsceneEditor.tick(minecraft);

        PlaybackImpl playback = current;
        if (playback == null) return;
        if (minecraft.level == null) {
            end(playback, CutsceneEndReason.LEFT_WORLD);
            return;
        }
        // A paused game freezes both the playback and the skip hold.
        if (minecraft.isPaused()) return;

        if (!playback.preview && playback.cutscene().skippable()) {
            if (minecraft.screen == null && isSkipKeyDown(minecraft)) {
                // Counts held ticks; at 20 ticks, one second at the normal tick rate, the skip is
                // attempted.
                if (++playback.skipHeld >= SKIP_TICKS) {
                    boolean allowed = true;
                    try {
                        allowed = !CutsceneEvents.BEFORE_SKIP.invoker().onBeforeSkip(playback).isInterrupt();
                    } catch (RuntimeException e) {
                        CoolCatCanvas.LOGGER.error("A listener of a cutscene about to be skipped failed", e);
                    }
                    if (allowed) {
                        end(playback, CutsceneEndReason.SKIPPED);
                        return;
                    }
                    // A vetoed skip restarts the hold, so another full 20 ticks are needed.
                    playback.skipHeld = 0;
                }
            } else {
                // Decays the hold progress instead of resetting it.
                playback.skipHeld = Math.max(0, playback.skipHeld - 2);
            }
        }
        // Runs after the skip check, so a skipped playback never ticks again.
        playback.tick();
    }

    /**
     * Polls the device directly because the mappings themselves are released every tick while
     * input is locked; an unbound key or an unfocused window never counts.
     */
    private static boolean isSkipKeyDown(Minecraft minecraft) {
        InputConstants.Key key = SKIP.bound();
        if (key.getValue() == InputConstants.UNKNOWN.getValue() || !minecraft.isWindowActive()) {
            return false;
        }
        var window = minecraft.getWindow();
        return switch (key.getType()) {
            case KEYSYM -> InputConstants.isKeyDown(window, key.getValue());
            // GLFW reports 1 for a pressed mouse button; key types other than keyboard and mouse
            // never count.
            case MOUSE -> GLFW.glfwGetMouseButton(window.handle(), key.getValue()) == 1;
            default -> false;
        };
    }

    /** The translated name of the current skip binding, for the overlay hint. */
    static Component skipKeyName() {
        return SKIP.getTranslatedKeyMessage();
    }

    // endregion

    // region camera

    /**
     * Returns the camera pose to apply, or {@code null} to leave the camera
     * alone.
     */
    public static @Nullable CameraPose camera(float partialTick, Vec3 position, float yaw, float pitch) {
        // Cleared first so every early return leaves fov passing the vanilla value through.
        cameraWeight = 0.0F;
        PlaybackImpl playback = current;
        if (playback == null || !playback.drivesCamera()) return null;

        float time = playback.renderTime(partialTick);
        float weight = playback.blendWeight(time);
        // A zero weight means the cutscene camera isn't blended in at this time yet.
        if (weight <= 0.0F) return null;

        // The player's configured field of view is passed as the base the cutscene pose works
        // from.
        CameraPose pose = playback.worldPose(time, Minecraft.getInstance().options.fov().get(), partialTick);
        // Previews skip camera listeners; a throwing listener is logged and the unmodified pose is
        // used.
        if (!playback.preview && CutsceneEvents.CAMERA.hasListeners()) {
            try {
                pose = CutsceneEvents.CAMERA.invoker().onCamera(playback, pose, partialTick);
            } catch (RuntimeException e) {
                CoolCatCanvas.LOGGER.error("A listener of a cutscene's camera failed", e);
            }
        }
        cameraWeight = weight;
        cameraFov = pose.fov();
        // Below full weight the player's own view, with zero roll and the cutscene's field of
        // view, is blended towards the cutscene pose; field of view is blended separately in fov.
        return weight >= 1.0F ? pose : new CameraPose(position, yaw, pitch, 0.0F, pose.fov()).lerp(pose, weight);
    }

    /** Blends the field of view towards the cutscene camera's. */
    public static float fov(float vanilla) {
        // For example vanilla 70, cutscene 30 and weight 0.25 give 70 + 0.25 × (30 − 70) = 60.
        return cameraWeight <= 0.0F ? vanilla : Mth.lerp(cameraWeight, vanilla, cameraFov);
    }

    /** True while a cutscene camera is driving the view. */
    public static boolean hasCamera() {
        // Also checks the slot, since a stale weight could outlive an ended playback within a
        // frame.
        return cameraWeight > 0.0F && current != null;
    }

    /** True while the current playback locks input. */
    public static boolean locksInput() {
        return current != null && current.locksInput();
    }

    // endregion

    /** Skip key, Enter by default. */
    private static final class SkipKey extends KeyMapping {
        SkipKey() {
            super("key.coolcatcanvas.skip_cutscene", GLFW.GLFW_KEY_ENTER, Category.MISC);
        }

        InputConstants.Key bound() {
            // Exposes the mapping's currently bound key, which follows the player's rebinding.
            return key;
        }
    }
}
