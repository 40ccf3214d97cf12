/*
 * Wires the library's client managers into Forge's game event bus, so each renders, records or
 * adjusts at a fixed point of the frame. register is called from ForgeCanvasSetup on the client
 * and adds the GUI, boss bar and sound listeners, then registerWorld adds the frame, level-stage,
 * camera, input, entity and shutdown listeners. The HUD and screen listeners share the two phase
 * fields: each begin stores the phase it replaced and the matching end hands it back, so a second
 * begin before its end would overwrite the stored phase.
 */
package net.lannetra.coolcatcanvas.internal.core.forge;

import net.lannetra.coolcatcanvas.api.client.effect.ScreenEffectScope;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaArmatures;
import net.lannetra.coolcatcanvas.internal.client.blockentity.BlockRenderFrames;
import net.lannetra.coolcatcanvas.internal.client.bossbar.BossBarClient;
import net.lannetra.coolcatcanvas.internal.client.camera.CameraZoomManager;
import net.lannetra.coolcatcanvas.internal.client.cutscene.CutsceneManager;
import net.lannetra.coolcatcanvas.internal.client.cutscene.CutsceneOverlay;
import net.lannetra.coolcatcanvas.internal.client.effect.ScreenEffectManager;
import net.lannetra.coolcatcanvas.internal.client.gui.GuiAreaRecorder;
import net.lannetra.coolcatcanvas.internal.client.gui.HudTakeoverManager;
import net.lannetra.coolcatcanvas.internal.client.sound.FilterableChannel;
import net.lannetra.coolcatcanvas.internal.client.vfx.VfxManager;
import net.lannetra.coolcatcanvas.internal.client.viewport.SceneViewportManager;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/** Client game-event hooks registered by {@link ForgeCanvasSetup}. */
final class ForgeCanvasClientHooks {

        /** The recording phases the HUD and the screen replaced, handed back when they end. */
        private static GuiAreaRecorder.Phase hudWas = GuiAreaRecorder.Phase.NONE;
        /**
         * Same hand-back for the screen pass: set by ScreenEvent.Render.Pre and read by
         * ScreenEvent.Render.Post, kept apart from hudWas so the two never overwrite each other.
         */
        private static GuiAreaRecorder.Phase screenWas = GuiAreaRecorder.Phase.NONE;

        private ForgeCanvasClientHooks() {}

        /**
         * Nothing here checks for an earlier call, so calling this twice would add every listener
         * twice.
         */
        static void register() {
                // The HUD's draws are recorded as its areas, those of HUD takeovers and cutscenes too.
                MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, RenderGuiEvent.Pre.class,
                                event -> hudWas = GuiAreaRecorder.begin(GuiAreaRecorder.Phase.HUD));
                // This and the cutscene listener run at normal priority in the order they are
                // added here, so the takeover gets the first chance to cancel; neither receives
                // canceled events, so a takeover that cancels keeps the cutscene overlay from
                // drawing that frame.
                MinecraftForge.EVENT_BUS.addListener((final RenderGuiEvent.Pre event) -> {
                        // True means the takeover drew the HUD itself; canceling stops vanilla's
                        // HUD and is the state the LOWEST listener below checks to close the
                        // phase.
                        if (HudTakeoverManager.render(event.getGuiGraphics(), event.getPartialTick())) {
                                event.setCanceled(true);
                        }
                });
                MinecraftForge.EVENT_BUS.addListener((final RenderGuiEvent.Pre event) -> {
                        // The function's argument is ignored; every call yields this event's
                        // partial tick.
                        if (CutsceneOverlay.extract(event.getGuiGraphics(),
                                        runsNormally -> event.getPartialTick())) {
                                event.setCanceled(true);
                        }
                });
                // A canceled HUD gets no Post event: its phase ends here.
                MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderGuiEvent.Pre.class, event -> {
                        // The true flag lets this listener receive canceled events, and LOWEST
                        // priority makes it run after every cancel above, so it sees the final
                        // state.
                        if (event.isCanceled()) {
                                GuiAreaRecorder.end(hudWas);
                        }
                });
                // Together with the canceled-case listener above, each HUD begin gets one end.
                MinecraftForge.EVENT_BUS.addListener((final RenderGuiEvent.Post event) -> GuiAreaRecorder.end(hudWas));
                MinecraftForge.EVENT_BUS.addListener((final ScreenEvent.Render.Pre event) ->
                                screenWas = GuiAreaRecorder.begin(GuiAreaRecorder.Phase.SCREEN));
                MinecraftForge.EVENT_BUS.addListener((final ScreenEvent.Render.Post event) ->
                                GuiAreaRecorder.end(screenWas));

                // A styled boss bar is drawn by its renderer instead of the vanilla bar.
                MinecraftForge.EVENT_BUS.addListener((final CustomizeGuiOverlayEvent.BossEventProgress event) -> {
                        // Only bars the boss bar client marks as custom are touched; others keep
                        // vanilla drawing.
                        if (BossBarClient.custom(event.getBossEvent())) {
                                // The bar is drawn 9 above the event's y, e.g. y 30 draws at 21,
                                // and the value draw returns becomes the increment Forge adds
                                // before the next bar.
                                event.setIncrement(BossBarClient.draw(event.getGuiGraphics(), event.getBossEvent(),
                                                event.getY() - 9));
                                event.setCanceled(true);
                        }
                });

                // Binds the sound to its channel, so the filters see its id and source.
                MinecraftForge.EVENT_BUS.addListener((final PlaySoundSourceEvent event) -> {
                        // The cast holds because ChannelMixin makes Channel implement
                        // FilterableChannel.
                        final FilterableChannel channel = (FilterableChannel) event.getChannel();
                        channel.coolcatlib$setSound(event.getSound().getLocation(),
                                        event.getSound().getSource());
                        // Called after setSound because setSound only stores the id and source;
                        // refilter is what hands them to the filters.
                        channel.coolcatlib$refilter();
                });
                registerWorld();
        }

        /** The frame, the level's stages, the view and the living renderers. */
        private static void registerWorld() {
                MinecraftForge.EVENT_BUS.addListener((final TickEvent.RenderTickEvent.Pre event) ->
                                SceneViewportManager.beginFrame(event.getTimer()));
                MinecraftForge.EVENT_BUS.addListener((final RenderLevelStageEvent event) -> {
                        // Stages not named here are ignored; AFTER_SKY opens the block-render
                        // frame early in the level pass.
                        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
                                BlockRenderFrames.beginFrame();
                        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                                final Minecraft minecraft = Minecraft.getInstance();
                                // The level view matrix is handed over before render, so the VFX
                                // draw with this stage's pose.
                                VfxManager.levelView(event.getPoseStack().last().pose());
                                VfxManager.render(
                                                minecraft.gameRenderer.getGameRenderState().levelRenderState.cameraRenderState,
                                                minecraft.getDeltaTracker());
                        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                                // WORLD-scope effects run once the whole level is drawn.
                                ScreenEffectManager.render(ScreenEffectScope.WORLD, event.getPartialTick());
                        }
                });
                // After the frame, GUI recording closes first, then SCREEN effects draw, then the
                // VFX frame ends.
                MinecraftForge.EVENT_BUS.addListener((final TickEvent.RenderTickEvent.Post event) -> {
                        GuiAreaRecorder.endFrame();
                        ScreenEffectManager.render(ScreenEffectScope.SCREEN,
                                        event.getTimer().getGameTimeDeltaPartialTick(false));
                        VfxManager.endFrame();
                });
                MinecraftForge.EVENT_BUS.addListener((final ViewportEvent.ComputeFov event) -> {
                        // The FOV is chained: the cutscene value, when it has a camera, becomes
                        // the input of the zoom, e.g. 70 set to 50 by a cutscene is then zoomed
                        // from 50; with neither active the event's value goes back unchanged.
                        float fov = (float) event.getFOV();
                        if (CutsceneManager.hasCamera()) fov = CutsceneManager.fov(fov);
                        if (CameraZoomManager.active()) fov = CameraZoomManager.fov(fov, (float) event.getPartialTick());
                        event.setFOV(fov);
                });
                MinecraftForge.EVENT_BUS.addListener((final InputEvent.MouseScrollingEvent event) -> {
                        // A scroll the zoom consumes is canceled so it goes no further down the
                        // event's handling.
                        if (CameraZoomManager.onScroll(event.getDeltaY())) {
                                event.setCanceled(true);
                        }
                });
                MinecraftForge.EVENT_BUS.addListener((final RenderLivingEvent.Pre<?, ?> event) ->
                                VanillaArmatures.extract(event.getRenderer(), event.getEntity(), event.getPartialTick()));
                MinecraftForge.EVENT_BUS.addListener((final GameShuttingDownEvent event) -> {
                        VfxManager.close();
                        SceneViewportManager.close();
                });
        }

}
