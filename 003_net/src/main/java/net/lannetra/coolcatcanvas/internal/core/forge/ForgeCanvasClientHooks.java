package net.lannetra.coolcatcanvas.internal.core.forge;

import net.lannetra.coolcatcanvas.internal.client.bossbar.BossBarClient;
import net.lannetra.coolcatcanvas.internal.client.cutscene.CutsceneOverlay;
import net.lannetra.coolcatcanvas.internal.client.gui.GuiAreaRecorder;
import net.lannetra.coolcatcanvas.internal.client.gui.HudTakeoverManager;
import net.lannetra.coolcatcanvas.internal.client.sound.FilterableChannel;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/** Client game-event hooks registered by {@link ForgeCanvasSetup}. */
final class ForgeCanvasClientHooks {

        /** The recording phases the HUD and the screen replaced, handed back when they end. */
        private static GuiAreaRecorder.Phase hudWas = GuiAreaRecorder.Phase.NONE;
        private static GuiAreaRecorder.Phase screenWas = GuiAreaRecorder.Phase.NONE;

        private ForgeCanvasClientHooks() {}

        static void register() {
                // The HUD's draws are recorded as its areas, those of HUD takeovers and cutscenes too.
                MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, RenderGuiEvent.Pre.class,
                                event -> hudWas = GuiAreaRecorder.begin(GuiAreaRecorder.Phase.HUD));
                MinecraftForge.EVENT_BUS.addListener((final RenderGuiEvent.Pre event) -> {
                        if (HudTakeoverManager.render(event.getGuiGraphics(), event.getPartialTick())) {
                                event.setCanceled(true);
                        }
                });
                MinecraftForge.EVENT_BUS.addListener((final RenderGuiEvent.Pre event) -> {
                        if (CutsceneOverlay.extract(event.getGuiGraphics(),
                                        runsNormally -> event.getPartialTick())) {
                                event.setCanceled(true);
                        }
                });
                // A canceled HUD gets no Post event: its phase ends here.
                MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderGuiEvent.Pre.class, event -> {
                        if (event.isCanceled()) {
                                GuiAreaRecorder.end(hudWas);
                        }
                });
                MinecraftForge.EVENT_BUS.addListener((final RenderGuiEvent.Post event) -> GuiAreaRecorder.end(hudWas));
                MinecraftForge.EVENT_BUS.addListener((final ScreenEvent.Render.Pre event) ->
                                screenWas = GuiAreaRecorder.begin(GuiAreaRecorder.Phase.SCREEN));
                MinecraftForge.EVENT_BUS.addListener((final ScreenEvent.Render.Post event) ->
                                GuiAreaRecorder.end(screenWas));
                MinecraftForge.EVENT_BUS.addListener((final TickEvent.RenderTickEvent.Post event) ->
                                GuiAreaRecorder.endFrame());

                // A styled boss bar is drawn by its renderer instead of the vanilla bar.
                MinecraftForge.EVENT_BUS.addListener((final CustomizeGuiOverlayEvent.BossEventProgress event) -> {
                        if (BossBarClient.custom(event.getBossEvent())) {
                                event.setIncrement(BossBarClient.draw(event.getGuiGraphics(), event.getBossEvent(),
                                                event.getY() - 9));
                                event.setCanceled(true);
                        }
                });

                // Binds the sound to its channel, so the filters see its id and source.
                MinecraftForge.EVENT_BUS.addListener((final PlaySoundSourceEvent event) -> {
                        final FilterableChannel channel = (FilterableChannel) event.getChannel();
                        channel.coolcatlib$setSound(event.getSound().getLocation(),
                                        event.getSound().getSource());
                        channel.coolcatlib$refilter();
                });
        }

}
