// Stand-in for Forge's RenderGuiEvent (net.minecraftforge.client.event): the HUD about to be drawn (canceling Pre skips it),
// and drawn.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderGuiEvent extends Event {
    private final GuiGraphicsExtractor guiGraphics;
    private final float partialTick;

    protected RenderGuiEvent(GuiGraphicsExtractor guiGraphics, float partialTick) {
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
    }

    public GuiGraphicsExtractor getGuiGraphics() {
        return guiGraphics;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public static class Pre extends RenderGuiEvent {
        public Pre(GuiGraphicsExtractor guiGraphics, float partialTick) {
            super(guiGraphics, partialTick);
        }
    }

    public static class Post extends RenderGuiEvent {
        public Post(GuiGraphicsExtractor guiGraphics, float partialTick) {
            super(guiGraphics, partialTick);
        }
    }
}
