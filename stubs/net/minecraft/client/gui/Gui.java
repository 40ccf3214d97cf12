// Stand-in for the game's Gui (net.minecraft.client.gui): the in-game HUD, drawn as a hotbar strip and the overlay message.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;

public class Gui {
    private final Minecraft minecraft;
    private Component overlayMessage;
    private final BossHealthOverlay bossOverlay;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.bossOverlay = new BossHealthOverlay(minecraft);
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public void tick() {
        bossOverlay.tick();
    }

    /** The action-bar message above the hotbar. */
    public void setOverlayMessage(Component message, boolean animateColor) {
        // The stub ignores animateColor and keeps the message until it is replaced, while the
        // game's Gui shows it only for a limited time, with optional colour animation.
        overlayMessage = message;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, float partialTick) {
        int left = graphics.guiWidth() / 2 - 91;
        int top = graphics.guiHeight() - 22;
        graphics.fill(left, top, left + 182, top + 22, 0x80000000);
        bossOverlay.extractRenderState(graphics);
        if (overlayMessage != null) {
            graphics.text(minecraft.font, overlayMessage, (graphics.guiWidth() - minecraft.font.width(overlayMessage)) / 2,
                    top - 46, 0xFFFFFFFF, true);
        }
    }
}
