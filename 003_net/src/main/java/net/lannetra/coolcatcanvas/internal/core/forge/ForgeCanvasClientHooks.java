package net.lannetra.coolcatcanvas.internal.core.forge;

import net.lannetra.coolcatcanvas.api.client.effect.ScreenEffectScope;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaArmatures;
import net.lannetra.coolcatcanvas.internal.client.blockentity.BlockRenderFrames;
import net.lannetra.coolcatcanvas.internal.client.camera.CameraZoomManager;
import net.lannetra.coolcatcanvas.internal.client.cutscene.CutsceneManager;
import net.lannetra.coolcatcanvas.internal.client.effect.ScreenEffectManager;
import net.lannetra.coolcatcanvas.internal.client.gui.HudTakeoverManager;
import net.lannetra.coolcatcanvas.internal.client.vfx.VfxManager;
import net.lannetra.coolcatcanvas.internal.client.viewport.SceneViewportManager;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;

/** Client game-event hooks registered by {@link ForgeCanvasSetup}. */
final class ForgeCanvasClientHooks {

        private ForgeCanvasClientHooks() {}

        static void register() {
                MinecraftForge.EVENT_BUS.addListener((final RenderGuiEvent.Pre event) -> {
                        if (HudTakeoverManager.render(event.getGuiGraphics(), event.getPartialTick())) {
                                event.setCanceled(true);
                        }
                });
                registerWorld();
        }

        /** The frame, the level's stages, the view and the living renderers. */
        private static void registerWorld() {
                MinecraftForge.EVENT_BUS.addListener((final TickEvent.RenderTickEvent.Pre event) ->
                                SceneViewportManager.beginFrame(event.getTimer()));
                MinecraftForge.EVENT_BUS.addListener((final RenderLevelStageEvent event) -> {
                        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
                                BlockRenderFrames.beginFrame();
                        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                                final Minecraft minecraft = Minecraft.getInstance();
                                VfxManager.levelView(event.getPoseStack().last().pose());
                                VfxManager.render(
                                                minecraft.gameRenderer.getGameRenderState().levelRenderState.cameraRenderState,
                                                minecraft.getDeltaTracker());
                        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                                ScreenEffectManager.render(ScreenEffectScope.WORLD, event.getPartialTick());
                        }
                });
                MinecraftForge.EVENT_BUS.addListener((final TickEvent.RenderTickEvent.Post event) -> {
                        ScreenEffectManager.render(ScreenEffectScope.SCREEN,
                                        event.getTimer().getGameTimeDeltaPartialTick(false));
                        VfxManager.endFrame();
                });
                MinecraftForge.EVENT_BUS.addListener((final ViewportEvent.ComputeFov event) -> {
                        float fov = (float) event.getFOV();
                        if (CutsceneManager.hasCamera()) fov = CutsceneManager.fov(fov);
                        if (CameraZoomManager.active()) fov = CameraZoomManager.fov(fov, (float) event.getPartialTick());
                        event.setFOV(fov);
                });
                MinecraftForge.EVENT_BUS.addListener((final InputEvent.MouseScrollingEvent event) -> {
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
