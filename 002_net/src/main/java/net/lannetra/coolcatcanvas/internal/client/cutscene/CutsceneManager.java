/*
 * Coordinates client cutscenes around one static current playback, through which every start,
 * replacement, preview, skip and end passes. Cutscenes are looked up from three sources in
 * priority order: code registration, resource-pack JSON filled by reload, then saved files. Tick
 * hooks release keys at tick start while a playback locks input, and at tick end advance the
 * letterbox, overlay, editor and playback and run the hold-to-skip counter. The renderer calls
 * camera each frame; it stores the blend weight and field of view that fov and hasCamera then
 * read. Server payloads start or stop playbacks, and ending a server-started one reports back.
 */
package net.lannetra.coolcatcanvas.internal.client.cutscene;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.io.Reader;
import java.nio.FloatBuffer;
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
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLMouse;

public final class CutsceneManager {
    /**
     * Ticks the skip key must be held before a skip is tried; at twenty ticks a second that is one
     * second, and a released key drains the count by two a tick.
     */
    static final int SKIP_TICKS = 20;

    /**
     * Maps JSON files under the cutscene folder to ids, so a resource at ns:cutscene/intro.json
     * becomes the id ns:intro.
     */
    private static final FileToIdConverter RESOURCES = FileToIdConverter.json("cutscene");
    private static final SkipKey SKIP = new SkipKey();

    /** Code-registered cutscenes, kept in registration order. */
    private static final Map<ResourceLocation, Cutscene> REGISTERED = new LinkedHashMap<>();
    /**
     * Replaced whole by reload and never mutated, so a lookup sees either the old map or the new
     * one, never a half-filled one.
     */
    private static Map<ResourceLocation, Cutscene> fromResources = Map.of();

    /**
     * The single active playback, preview or real; null when nothing plays.
     */
    private static @Nullable PlaybackImpl current;
    /**
     * Blend weight written by camera each frame and zeroed by end; zero means the camera is
     * untouched and fov returns the vanilla value.
     */
    private static float cameraWeight;
    /**
     * Field of view of the last cutscene pose; read only while cameraWeight is above zero.
     */
    private static float cameraFov;

    private CutsceneManager() {
    }

    public static void init() {
        KeyMappingRegistry.register(SKIP);

        ClientTickEvents.START.register((ClientTickEvents.Start) CutsceneManager::startTick);
        ClientTickEvents.END.register((ClientTickEvents.End) CutsceneManager::endTick);
        // Ends with LEFT_WORLD before the resets, so no overlay exit runs and no end report is
        // sent over a dying connection.
        ClientPlayerEvents.LEAVE.register((ClientPlayerEvents.Leave) player -> {
            if (current != null) end(current, CutsceneEndReason.LEFT_WORLD);
            LetterboxManager.reset();
            CutsceneOverlay.reset();
        });
        CutsceneEditor.init();

        // A debugging aid — it stays out of builds used by those just playing the mod.
        if (!Platform.isDevelopmentEnvironment()) return;

        // Adds the cutscene subcommands play, stop and editor; the id is a greedy string, so it
        // takes the rest of the line.
        ModCommands.registerClient("coolcatcanvas", "coolcatcanvas", (dispatcher, environment) -> dispatcher.then(LiteralArgumentBuilder.<net.minecraft.commands.CommandSourceStack>literal("cutscene")
                .then(LiteralArgumentBuilder.<net.minecraft.commands.CommandSourceStack>literal("play")
                        .then(RequiredArgumentBuilder.<net.minecraft.commands.CommandSourceStack, String>argument("id", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                        ids().stream().map(ResourceLocation::toString), builder))
                                .executes(ctx -> {
                                    ResourceLocation id = ResourceLocation.tryParse(StringArgumentType.getString(ctx, "id"));
                                    // Both a malformed id, for which tryParse gives null, and a
                                    // refused or unknown cutscene report the same error and return
                                    // 0; a null origin lets the cutscene's anchor choose where it
                                    // plays.
                                    if (id == null || play(id, null, 0F, false) == null) {
                                        ClientCommandEvents.sendError(Component.literal("No cutscene with that id"));
                                        return 0;
                                    }
                                    return 1;
                                })))
                .then(LiteralArgumentBuilder.<net.minecraft.commands.CommandSourceStack>literal("stop")
                        .executes(ctx -> {
                            if (current != null) current.stop();
                            return 1;
                        }))
                .then(LiteralArgumentBuilder.<net.minecraft.commands.CommandSourceStack>literal("editor")
                        .executes(ctx -> {
                            CutsceneEditor.openLater();
                            return 1;
                        }))));
    }

    /** Code-registered cutscenes survive resource reloads. */
    public static void register(ResourceLocation id, Cutscene cutscene) {
        // Putting an id that already exists replaces its cutscene but keeps its first position in
        // the insertion-ordered map.
        REGISTERED.put(id, cutscene);
    }

    public static void unregister(ResourceLocation id) {
        REGISTERED.remove(id);
    }

    /** Code-registered cutscenes shadow pack ones, and saved files yield to both. */
    public static @Nullable Cutscene get(ResourceLocation id) {
        // For an id present both registered and in a pack, the registered one is returned and the
        // pack and file copies are never consulted.
        Cutscene cutscene = REGISTERED.get(id);
        if (cutscene == null) cutscene = fromResources.get(id);
        return cutscene != null ? cutscene : CutsceneFiles.get(id);
    }

    public static Set<ResourceLocation> ids() {
        // Registered ids come first in registration order, then pack ids, then file ids; an id
        // found in several sources appears once, at its first position.
        Set<ResourceLocation> ids = new LinkedHashSet<>(REGISTERED.keySet());
        ids.addAll(fromResources.keySet());
        ids.addAll(CutsceneFiles.ids());
        return ids;
    }

    public static void reload(ResourceManager manager) {
        Map<ResourceLocation, Cutscene> loaded = new HashMap<>();
        // One unreadable or invalid file is logged with its message and skipped; the rest still
        // load and it simply vanishes from fromResources.
        for (Map.Entry<ResourceLocation, Resource> entry : RESOURCES.listMatchingResources(manager).entrySet()) {
            ResourceLocation id = RESOURCES.fileToId(entry.getKey());
            try (Reader reader = entry.getValue().openAsReader()) {
                loaded.put(id, CutsceneFiles.parse(JsonParser.parseReader(reader)));
            } catch (Exception error) {
                CoolCatCanvas.LOGGER.error("Couldn't load the cutscene {} from {}: {}",
                        id, entry.getKey(), error.getMessage());
            }
        }
        fromResources = loaded;
    }

    public static @Nullable CutscenePlayback current() {
        // Previews are hidden here, so outside code only ever sees real cutscenes.
        return current != null && !current.preview ? current : null;
    }

    /** The editor reaches in here: {@link #current()} hides previews. */
    public static @Nullable PlaybackImpl currentImpl() {
        return current;
    }

    /**
     * Returns null for an unknown id, logged only at debug level.
     */
    public static @Nullable CutscenePlayback play(ResourceLocation id, @Nullable Vec3 origin, float yaw, boolean fromServer) {
        Cutscene cutscene = get(id);
        if (cutscene == null) {
            CoolCatCanvas.LOGGER.debug("Asked to play unknown cutscene {}", id);
            return null;
        }
        return play(id, cutscene, origin, yaw, fromServer);
    }

    /**
     * Returns null without a player or level, or when a BEFORE_START listener interrupts; a
     * listener that throws is logged and the start goes ahead.
     */
    public static @Nullable CutscenePlayback play(@Nullable ResourceLocation id, Cutscene cutscene, @Nullable Vec3 origin, float yaw, boolean fromServer) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;

        // Before anything else changes: an interrupt here means the state this would
        // throw away — a playing cutscene, an open screen — was never disturbed.
        try {
            if (CutsceneEvents.BEFORE_START.invoker().onBeforeStart(id, cutscene, fromServer).isInterrupt()) return null;
        } catch (RuntimeException error) {
            CoolCatCanvas.LOGGER.error("A listener of a cutscene about to start failed", error);
        }

        // REPLACED keeps end from running the overlay exit, because the new playback takes the
        // overlay over at once.
        if (current != null) end(current, CutsceneEndReason.REPLACED);

        // Only a missing origin lets the anchor pick both origin and yaw; an explicit origin keeps
        // the caller's yaw. Example: a PLAYER anchor with the player at (10, 64, -3) facing 90
        // gives origin (10, 64, -3) and yaw 0, while PLAYER_FACING would give yaw 90.
        if (origin == null) {
            origin = switch (cutscene.anchor()) {
                case WORLD -> Vec3.ZERO;
                case PLAYER, PLAYER_FACING -> mc.player.position();
            };
            // Only a player-facing anchor turns with the player.
            yaw = switch (cutscene.anchor()) {
                case WORLD, PLAYER -> 0F;
                case PLAYER_FACING -> mc.player.getYRot();
            };
        }

        // A container screen is closed through the player so the server hears about it.
        if (mc.gui.screen() != null) {
            // The inventory screen and any non-container screen are just closed on the client.
            if (mc.player.containerMenu != mc.player.inventoryMenu) mc.player.closeContainer();
            else mc.gui.setScreen(null);
        }

        PlaybackImpl playback = new PlaybackImpl(cutscene, id, origin, yaw, fromServer, false);
        // Set before STARTED fires, so listeners calling current() already see the new playback.
        current = playback;
        CutsceneOverlay.reset();
        try {
            CutsceneEvents.STARTED.invoker().onStarted(playback);
        } catch (RuntimeException error) {
            CoolCatCanvas.LOGGER.error("A listener of a cutscene starting failed", error);
        }
        return playback;
    }

    /**
     * A preview is not a cutscene: no id, no events, no skip — and {@link #currentImpl()}
     * is the only route to it, so {@link #current()} never sees one. The caller owns
     * the playback's fate; {@link #end} is what replaces it.
     */
    public static PlaybackImpl preview(Cutscene cutscene, Vec3 origin, float yaw, float time) {
        // Paused and seeked so the preview holds a single frame at time until its owner resumes
        // it.
        if (current != null) end(current, CutsceneEndReason.REPLACED);
        PlaybackImpl playback = new PlaybackImpl(cutscene, null, origin, yaw, false, true);
        playback.pause();
        playback.seek(time);
        current = playback;
        CutsceneOverlay.reset();
        return playback;
    }

    /**
     * Safe to call twice: an inactive playback returns at once. Only the current playback clears
     * the shared state, so ending one that was already replaced never touches its successor's
     * camera or input.
     */
    static void end(PlaybackImpl playback, CutsceneEndReason reason) {
        if (!playback.isActive()) return;
        Minecraft mc = Minecraft.getInstance();

        if (current == playback) {
            current = null;
            cameraWeight = 0F;

            if (reason != CutsceneEndReason.REPLACED && reason != CutsceneEndReason.LEFT_WORLD) {
                CutsceneOverlay.leave(playback);
            }

            // Input was muted for the duration: read the keys' real state back,
            // unless a screen is open.
            if (playback.locksInput() && mc.gui.screen() == null) KeyMapping.setAll();
        }

        playback.finish(reason);
        // Previews end quietly, with no ENDED event and no server report.
        if (playback.preview) return;

        try {
            CutsceneEvents.ENDED.invoker().onEnded(playback, reason);
        } catch (RuntimeException error) {
            CoolCatCanvas.LOGGER.error("A listener of a cutscene ending failed", error);
        }

        // The server started this one, so it must hear that it is over.
        if (playback.fromServer && playback.id() != null
                && reason != CutsceneEndReason.LEFT_WORLD && mc.getConnection() != null) {
            Network.sendToServer(new CutsceneEndedPayload(playback.id(), reason));
        }
    }

    public static void handle(CutscenePayload payload) {
        // An empty id is the server's stop signal; a preview is left alone so editor work is not
        // cut off by the server.
        if (payload.id().isEmpty()) {
            if (current != null && !current.preview) current.stop();
            return;
        }

        ResourceLocation id = payload.id().get();
        Vec3 origin = payload.origin().orElse(null);
        CutscenePlayback playback = payload.cutscene().isPresent()
                ? play(id, payload.cutscene().get(), origin, payload.yaw(), true)
                : play(id, origin, payload.yaw(), true);
        // play gives null for an unknown id, a missing player or level, or a listener refusal.
        if (playback == null && Minecraft.getInstance().getConnection() != null) {
            // The server believes this is playing — say that it isn't.
            Network.sendToServer(new CutsceneEndedPayload(id, CutsceneEndReason.STOPPED));
        }
    }

    private static void startTick(Minecraft mc) {
        // Skipped while a screen is open so the screen still gets its input.
        if (current != null && current.locksInput() && mc.gui.screen() == null) {
            // The player's keys stay unheld for as long as the cutscene locks input;
            // state is only dropped, never faked: the keys are read for real once
            // the cutscene ends.
            KeyMapping.releaseAll();
        }
    }

    /** Runs at the end of each client tick. */
    private static void endTick(Minecraft mc) {
        // These run every tick, even when no cutscene is playing.
        LetterboxManager.tick();
        CutsceneOverlay.tick();
        CutsceneEditor.tick(mc);

        PlaybackImpl playback = current;
        if (playback == null) return;

        // The level can vanish without a leave event having ended the playback first.
        if (mc.level == null) {
            end(playback, CutsceneEndReason.LEFT_WORLD);
            return;
        }
        // The cutscene doesn't advance while the game is paused.
        if (mc.isPaused()) return;

        // Example: holding for 15 ticks then releasing for 3 leaves 9, so a short slip costs less
        // than starting over; previews and unskippable cutscenes never count.
        if (!playback.preview && playback.cutscene().skippable()) {
            if (mc.gui.screen() == null && isSkipKeyDown(mc)) {
                if (++playback.skipHeld >= SKIP_TICKS) {
                    // The last word belongs to anyone listening.
                    boolean allowed = true;
                    try {
                        // A listener that throws leaves allowed true, so a failing listener can't
                        // block the skip.
                        allowed = !CutsceneEvents.BEFORE_SKIP.invoker().onBeforeSkip(playback).isInterrupt();
                    } catch (RuntimeException error) {
                        CoolCatCanvas.LOGGER.error("A listener of a cutscene about to be skipped failed", error);
                    }
                    if (allowed) {
                        end(playback, CutsceneEndReason.SKIPPED);
                        return;
                    }
                    // Refused — start over rather than sit there charging a bar nothing can use.
                    playback.skipHeld = 0;
                }
            } else {
                playback.skipHeld = Math.max(0, playback.skipHeld - 2);
            }
        }

        // Advanced only after the skip check, so a skipped playback is never ticked again.
        playback.tick();
    }

    /** Reads the skip key's raw state, so it can be held down. */
    private static boolean isSkipKeyDown(Minecraft mc) {
        var key = SKIP.bound();
        // An unbound key or an unfocused window always reads as not held.
        if (key.getValue() == InputConstants.UNKNOWN.getValue() || !mc.isWindowActive()) return false;
        return switch (key.getType()) {
            case KEYBOARD -> InputConstants.isKeyDown(key.getValue());
            // SDL's button state is a bitmask in which button n sits at bit n-1; a key value of 3
            // tests bit 2.
            case MOUSE -> (SDLMouse.SDL_GetMouseState((FloatBuffer) null, null)
                    & (1 << (key.getValue() - 1))) != 0;
        };
    }

    static Component skipKeyName() {
        // Named by its current binding, for the skip prompt shown on screen.
        return SKIP.getTranslatedKeyMessage();
    }

    public static @Nullable CameraPose camera(float partialTick, Vec3 position, float yaw, float pitch) {
        // Cleared first, so any frame that returns null leaves fov and hasCamera at their vanilla
        // state.
        cameraWeight = 0F;
        PlaybackImpl playback = current;
        if (playback == null || !playback.drivesCamera()) return null;

        float localTime = playback.renderTime(partialTick);
        float weight = playback.blendWeight(localTime);
        if (weight <= 0F) return null;

        // The player's configured field of view goes in as the base the cutscene pose builds on.
        CameraPose pose = playback.worldPose(localTime, Minecraft.getInstance().options.fov().get(), partialTick);

        if (!playback.preview && CutsceneEvents.CAMERA.hasListeners()) {
            try {
                // Listeners may swap the pose; previews skip them so the editor shows the raw
                // track, and a throwing listener leaves the unmodified pose.
                pose = CutsceneEvents.CAMERA.invoker().onCamera(playback, pose, partialTick);
            } catch (RuntimeException error) {
                CoolCatCanvas.LOGGER.error("A listener of a cutscene's camera failed", error);
            }
        }

        cameraWeight = weight;
        cameraFov = pose.fov();
        // Below full weight the player's own view, with zero roll, is lerped toward the cutscene
        // pose; its fov is set to the cutscene's so that only fov does the fov blending.
        return weight >= 1F ? pose
                : new CameraPose(position, yaw, pitch, 0F, pose.fov()).lerp(pose, weight);
    }

    public static float fov(float vanilla) {
        // Example: vanilla 70, cutscene 50 and weight 0.5 give 60.
        return cameraWeight <= 0F ? vanilla : Mth.lerp(cameraWeight, vanilla, cameraFov);
    }

    public static boolean hasCamera() {
        // Also checks current, since end zeroes the weight but a frame may not have run since.
        return cameraWeight > 0F && current != null;
    }

    /** Whether inputs must not reach the player. */
    public static boolean locksInput() {
        // False when nothing plays, so input flows normally.
        return current != null && current.locksInput();
    }

    /**
     * Exposes the protected bound key so the player's current binding, not the default, is read
     * for hold-to-skip.
     */
    private static final class SkipKey extends KeyMapping {
        SkipKey() {
            super("key.coolcatcanvas.skip_cutscene", 40, KeyMapping.Category.MISC);
        }

        InputConstants.Key bound() {
            return this.key;
        }
    }
}
