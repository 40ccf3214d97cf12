package net.lannetra.coolcatcanvas.internal.client.cutscene;

import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static com.mojang.brigadier.builder.LiteralArgumentBuilder.literal;
import static com.mojang.brigadier.builder.RequiredArgumentBuilder.argument;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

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
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Keeps the single active {@link PlaybackImpl}, registers and loads the {@link Cutscene}s it
 * can play, ticks it (and handles skipping), and hands its camera to the renderer.
 */
public final class CutsceneManager {

    /** Ticks the key has to be held before a playback is skipped. */
    static final int SKIP_TICKS = 20;

    /** Where {@link #reload} looks - {@code cutscene/*.json} in every namespace. */
    private static final FileToIdConverter RESOURCES = FileToIdConverter.json("cutscene");

    /** Holding this for {@link #SKIP_TICKS} ticks skips the playing cutscene, if it {@link Cutscene#skippable()}. */
    private static final SkipKey SKIP = new SkipKey();

    private static final Map<ResourceLocation, Cutscene> REGISTERED = new LinkedHashMap<>();
    private static Map<ResourceLocation, Cutscene> fromResources = Map.of();

    private static @Nullable PlaybackImpl current;

    /** The blend weight and FOV of the last camera - see {@link #camera} / {@link #fov}. */
    private static float cameraWeight;
    private static float cameraFov;

    private CutsceneManager() {
    }

    public static void init() {
        KeyMappingRegistry.register(SKIP);

        ClientTickEvents.START.register(CutsceneManager::startTick);
        ClientTickEvents.END.register(CutsceneManager::endTick);

        // Leaving the world ends the playback and clears the letterbox...
        ClientPlayerEvents.LEAVE.register(player -> {
            if (current != null) {
                end(current, CutsceneEndReason.LEFT_WORLD);
            }
            LetterboxManager.reset();

            // ...and the overlay with it.
            CutsceneOverlay.reset();
        });

        CutsceneEditor.init();

        if (!Platform.isDevelopmentEnvironment()) return;

        ClientCommandEvents.REGISTER.register((dispatcher, context) -> dispatcher.register((LiteralArgumentBuilder) literal("coolcatlib_client")
                .then(literal("cutscene")
                        .then(literal("play")
                                // Free text, so any id can be typed - the ids on offer are only suggestions.
                                .then(argument("id", greedyString())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                ids().stream().map(ResourceLocation::toString), builder))
                                        .executes(ctx -> {
                                            var id = ResourceLocation.tryParse(getString(ctx, "id"));
                                            if (id == null || play(id, null, 0.0f, false) == null) {
                                                ClientCommandEvents.sendError(Component.literal("No cutscene with that id"));
                                                return 0;
                                            }
                                            return 1;
                                        })))
                        .then(literal("stop")
                                .executes(ctx -> {
                                    if (current != null) {
                                        current.stop();
                                    }
                                    return 1;
                                }))
                        .then(literal("editor")
                                .executes(ctx -> {
                                    CutsceneEditor.openLater();
                                    return 1;
                                })))));
    }

    /**
     * Registers a cutscene by id, replacing one registered before. Takes priority over
     * resource pack cutscenes.
     */
    public static void register(ResourceLocation id, Cutscene cutscene) {
        REGISTERED.put(id, cutscene);
    }

    /** Withdraws a cutscene {@link #register registered} by id. */
    public static void unregister(ResourceLocation id) {
        REGISTERED.remove(id);
    }

    /** The cutscene with a given id - registered, then from resources, then saved from the editor. */
    public static @Nullable Cutscene get(ResourceLocation id) {
        var cutscene = REGISTERED.get(id);
        if (cutscene == null) {
            cutscene = fromResources.get(id);
        }
        return cutscene != null ? cutscene : CutsceneFiles.get(id);
    }

    /** The ids of every cutscene {@link #get(ResourceLocation)} can find, for the {@code play} command's tab-completion. */
    public static Set<ResourceLocation> ids() {
        var ids = new LinkedHashSet<>(REGISTERED.keySet());
        ids.addAll(fromResources.keySet());
        ids.addAll(CutsceneFiles.ids());
        return ids;
    }

    /**
     * Re-reads the cutscenes from {@link #RESOURCES}, replacing the ones read before. A file that
     * can't be read is logged and left out.
     */
    public static void reload(ResourceManager manager) {
        var loaded = new HashMap<ResourceLocation, Cutscene>();
        for (var entry : RESOURCES.listMatchingResources(manager).entrySet()) {
            var id = RESOURCES.fileToId(entry.getKey());
            try (Reader reader = entry.getValue().openAsReader()) {
                loaded.put(id, CutsceneFiles.parse(JsonParser.parseReader(reader)));
            } catch (Exception ex) {
                CoolCatCanvas.LOGGER.error("Couldn't load the cutscene {} from {}: {}", id, entry.getKey(), ex.getMessage());
            }
        }
        fromResources = loaded;
    }

    /** The playing cutscene, or {@code null} if none is playing or only the editor's preview is. */
    public static @Nullable CutscenePlayback current() {
        return current != null && !current.preview ? current : null;
    }

    /**
     * The playing cutscene - what the renderer's camera and overlay are driven by - whether it's
     * a live show or the editor's preview.
     */
    public static @Nullable PlaybackImpl currentImpl() {
        return current;
    }

    /**
     * Plays a {@link #get registered} cutscene at the given id.
     *
     * @param fromServer whether it was a {@link CutscenePayload} that started this -
     *                   if so, its end sends {@link CutsceneEndedPayload} back
     * @return the started playback, or {@code null} if the cutscene is unknown, no world is
     * loaded, or a listener {@link CutsceneEvents#BEFORE_START interrupted}
     */
    public static @Nullable CutscenePlayback play(ResourceLocation id, @Nullable Vec3 origin, float yaw, boolean fromServer) {
        var cutscene = get(id);
        if (cutscene == null) {
            CoolCatCanvas.LOGGER.debug("Asked to play unknown cutscene {}", id);
            return null;
        }
        return play(id, cutscene, origin, yaw, fromServer);
    }

    /**
     * Plays a given {@link Cutscene}.
     *
     * @param id         {@code null} for a cutscene that isn't {@link #get retrievable}
     * @param cutscene   what to play - from {@link #get}, or one carried by a server's payload
     * @param origin     where the cutscene is anchored, or {@code null} to let its
     *                   {@link Cutscene#anchor() anchor} decide
     * @param yaw        horizontal angle in degrees the cutscene is turned by; ignored when
     *                   {@code origin} is {@code null}
     * @param fromServer whether it was a {@link CutscenePayload} that started this -
     *                   if so, its end sends {@link CutsceneEndedPayload} back
     * @return the started playback, or {@code null} if no world is loaded, or a listener
     * {@link CutsceneEvents#BEFORE_START interrupted} it
     */
    public static @Nullable CutscenePlayback play(@Nullable ResourceLocation id, Cutscene cutscene, @Nullable Vec3 origin, float yaw, boolean fromServer) {
        var minecraft = Minecraft.getInstance();
        var player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return null;
        }

        // A listener gets the last say on whether this plays at all.
        try {
            if (CutsceneEvents.BEFORE_START.invoker().onBeforeStart(id, cutscene, fromServer).isInterrupt()) {
                return null;
            }
        } catch (RuntimeException ex) {
            CoolCatCanvas.LOGGER.error("A listener of a cutscene about to start failed", ex);
        }

        if (current != null) {
            end(current, CutsceneEndReason.REPLACED);
        }

        // Without an origin, the cutscene's anchor decides where and which way it is played.
        if (origin == null) {
            origin = switch (cutscene.anchor()) {
                case WORLD -> Vec3.ZERO;
                case PLAYER, PLAYER_FACING -> player.position();
            };
            yaw = switch (cutscene.anchor()) {
                case WORLD, PLAYER -> 0.0f;
                case PLAYER_FACING -> player.getYRot();
            };
        }

        // An open screen or container is closed before the show starts.
        if (minecraft.screen != null) {
            if (player.containerMenu != player.inventoryMenu) {
                player.closeContainer();
            } else {
                minecraft.setScreen(null);
            }
        }

        var playback = new PlaybackImpl(cutscene, id, origin, yaw, fromServer, false);
        current = playback;

        // The overlay starts fresh for each cutscene, before the STARTED listeners run.
        CutsceneOverlay.reset();

        try {
            CutsceneEvents.STARTED.invoker().onStarted(playback);
        } catch (RuntimeException ex) {
            CoolCatCanvas.LOGGER.error("A listener of a cutscene starting failed", ex);
        }

        return playback;
    }

    /**
     * Shows a cutscene paused at a given time - the editor's preview. It replaces whatever was
     * playing, and its end is reported to neither the listeners nor the server.
     */
    public static PlaybackImpl preview(Cutscene cutscene, Vec3 origin, float yaw, float time) {
        if (current != null) {
            end(current, CutsceneEndReason.REPLACED);
        }

        var playback = new PlaybackImpl(cutscene, null, origin, yaw, false, true);
        // Paused, so it holds at `time`.
        playback.pause();
        playback.seek(time);

        current = playback;
        CutsceneOverlay.reset();
        return playback;
    }

    /**
     * Ends a playback - a preview reports to nobody, a world going away sends nothing to the
     * server, and {@link CutsceneOverlay} is only told to leave when the playback was neither
     * replaced nor left with its world.
     */
    static void end(PlaybackImpl playback, CutsceneEndReason reason) {
        if (!playback.isActive()) {
            return;
        }
        var minecraft = Minecraft.getInstance();

        if (current == playback) {
            current = null;
            cameraWeight = 0.0f;

            if (reason != CutsceneEndReason.REPLACED && reason != CutsceneEndReason.LEFT_WORLD) {
                CutsceneOverlay.leave(playback);
            }

            // Give back the keys the show held: `setAll` re-derives the held state from the
            // real keys.
            if (playback.locksInput() && minecraft.screen == null) {
                KeyMapping.setAll();
            }
        }

        playback.finish(reason);

        if (playback.preview) {
            return;
        }

        try {
            CutsceneEvents.ENDED.invoker().onEnded(playback, reason);
        } catch (RuntimeException ex) {
            CoolCatCanvas.LOGGER.error("A listener of a cutscene ending failed", ex);
        }

        if (playback.fromServer && playback.id() != null
                && reason != CutsceneEndReason.LEFT_WORLD && minecraft.getConnection() != null) {
            Network.sendToServer(new CutsceneEndedPayload(playback.id(), reason));
        }
    }

    public static void handle(CutscenePayload payload) {
        if (payload.id().isEmpty()) {
            // An absent id means "whatever is playing, stop it".
            if (current != null && !current.preview) {
                current.stop();
            }
            return;
        }
        var id = payload.id().get();

        // The payload may carry the cutscene itself; otherwise it is looked up by id.
        var origin = payload.origin().orElse(null);
        var started = payload.cutscene().isPresent()
                ? play(id, payload.cutscene().get(), origin, payload.yaw(), true)
                : play(id, origin, payload.yaw(), true);

        // A cutscene that didn't start is reported back as stopped, so the server doesn't
        // wait for it to end.
        if (started == null && Minecraft.getInstance().getConnection() != null) {
            Network.sendToServer(new CutsceneEndedPayload(id, CutsceneEndReason.STOPPED));
        }
    }

    private static void startTick(Minecraft minecraft) {
        // While a playback locks input, every key is kept released.
        if (current != null && current.locksInput() && minecraft.screen == null) {
            KeyMapping.releaseAll();
        }
    }

    private static void endTick(Minecraft minecraft) {
        LetterboxManager.tick();
        CutsceneOverlay.tick();
        CutsceneEditor.tick(minecraft);

        var playback = current;
        if (playback == null) {
            return;
        }

        // With no world there is nothing left to play in.
        if (minecraft.level == null) {
            end(playback, CutsceneEndReason.LEFT_WORLD);
            return;
        }

        // Nothing advances while the game is paused, the skip countdown included.
        if (minecraft.isPaused()) {
            return;
        }

        if (!playback.preview && playback.cutscene().skippable()) {
            if (minecraft.screen == null && isSkipKeyDown(minecraft)) {
                if (++playback.skipHeld >= SKIP_TICKS) {
                    var allowed = true;
                    try {
                        // A listener may refuse the skip; the countdown then starts over.
                        allowed = !CutsceneEvents.BEFORE_SKIP.invoker().onBeforeSkip(playback).isInterrupt();
                    } catch (RuntimeException ex) {
                        CoolCatCanvas.LOGGER.error("A listener of a cutscene about to be skipped failed", ex);
                    }

                    if (allowed) {
                        end(playback, CutsceneEndReason.SKIPPED);
                        return;
                    }
                    playback.skipHeld = 0;
                }
            } else {
                // Let go, the countdown drains two ticks at a time instead of resetting.
                playback.skipHeld = Math.max(0, playback.skipHeld - 2);
            }
        }

        playback.tick();
    }

    private static boolean isSkipKeyDown(Minecraft minecraft) {
        var key = SKIP.bound();
        if (key.getValue() == InputConstants.UNKNOWN.getValue() || !minecraft.isWindowActive()) {
            return false;
        }
        var window = minecraft.getWindow();
        return switch (key.getType()) {
            case KEYSYM -> InputConstants.isKeyDown(window, key.getValue());
            case MOUSE -> GLFW.glfwGetMouseButton(window.handle(), key.getValue()) == GLFW.GLFW_PRESS;
            default -> false;
        };
    }

    /** The name of the key the player must hold to skip - for the overlay's prompt. */
    static Component skipKeyName() {
        return SKIP.getTranslatedKeyMessage();
    }

    /**
     * The camera the renderer should use, blended from the player's own - or {@code null}
     * if no playing cutscene drives the camera, so the player's is used untouched.
     */
    public static @Nullable CameraPose camera(float partialTick, Vec3 position, float yaw, float pitch) {
        // Reset first, so no weight is left over from a playback that no longer drives the camera.
        cameraWeight = 0.0f;

        var playback = current;
        if (playback == null || !playback.drivesCamera()) {
            return null;
        }

        var time = playback.renderTime(partialTick);
        var weight = playback.blendWeight(time);
        if (weight <= 0.0f) {
            return null;
        }

        var pose = playback.worldPose(time, Minecraft.getInstance().options.fov().get(), partialTick);
        if (!playback.preview && CutsceneEvents.CAMERA.hasListeners()) {
            try {
                pose = CutsceneEvents.CAMERA.invoker().onCamera(playback, pose, partialTick);
            } catch (RuntimeException ex) {
                CoolCatCanvas.LOGGER.error("A listener of a cutscene's camera failed", ex);
            }
        }

        cameraWeight = weight;
        cameraFov = pose.fov();
        return weight >= 1.0f ? pose : new CameraPose(position, yaw, pitch, 0.0f, pose.fov()).lerp(pose, weight);
    }

    /** The FOV blended towards the cutscene camera's own. */
    public static float fov(float vanilla) {
        return cameraWeight <= 0.0f ? vanilla : Mth.lerp(cameraWeight, vanilla, cameraFov);
    }

    /** Whether a playing cutscene is blended into the camera - see {@link #camera}. */
    public static boolean hasCamera() {
        return cameraWeight > 0.0f && current != null;
    }

    /** Whether the active playback, live or preview, locks the keys. */
    public static boolean locksInput() {
        return current != null && current.locksInput();
    }

    /**
     * The key the player holds to skip a playing cutscene - the overlay's prompt shows its
     * name (see {@link CutsceneManager#skipKeyName()}), rebindable like any other.
     */
    private static final class SkipKey extends KeyMapping {

        SkipKey() {
            super("key.coolcatlib.skip_cutscene", InputConstants.KEY_RETURN, Category.MISC);
        }

        /** The currently bound key (may be {@code InputConstants.UNKNOWN} for "unbound"). */
        InputConstants.Key bound() {
            return key;
        }
    }
}
