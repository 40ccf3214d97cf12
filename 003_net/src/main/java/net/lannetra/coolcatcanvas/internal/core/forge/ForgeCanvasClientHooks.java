package net.lannetra.coolcatcanvas.internal.core.forge;

import net.lannetra.coolcatcanvas.internal.client.gui.HudTakeoverManager;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;

/** Client game-event hooks registered by {@link ForgeCanvasSetup}. */
final class ForgeCanvasClientHooks {

        private ForgeCanvasClientHooks() {}

        static void register() {
                MinecraftForge.EVENT_BUS.addListener((final RenderGuiEvent.Pre event) -> {
                        if (HudTakeoverManager.render(event.getGuiGraphics(), event.getPartialTick())) {
                                event.setCanceled(true);
                        }
                });
        }

}
