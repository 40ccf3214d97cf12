// Stand-in for Forge's CustomizeGuiOverlayEvent (net.minecraftforge.client.event): a HUD part about to be drawn. For
// BossEventProgress, one boss bar: canceling it skips the vanilla bar, and the increment is how far down the next one goes.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraftforge.eventbus.api.Event;

public abstract class CustomizeGuiOverlayEvent extends Event {
    private final GuiGraphicsExtractor guiGraphics;

    protected CustomizeGuiOverlayEvent(GuiGraphicsExtractor guiGraphics) {
        this.guiGraphics = guiGraphics;
    }

    public GuiGraphicsExtractor getGuiGraphics() {
        return guiGraphics;
    }

    public static class BossEventProgress extends CustomizeGuiOverlayEvent {
        private final LerpingBossEvent bossEvent;
        private final int y;
        private int increment;

        public BossEventProgress(GuiGraphicsExtractor guiGraphics, LerpingBossEvent bossEvent, int y, int increment) {
            super(guiGraphics);
            this.bossEvent = bossEvent;
            this.y = y;
            this.increment = increment;
        }

        public LerpingBossEvent getBossEvent() {
            return bossEvent;
        }

        /** The top of the bar; its name is drawn above it. */
        public int getY() {
            return y;
        }

        public int getIncrement() {
            return increment;
        }

        public void setIncrement(int increment) {
            this.increment = increment;
        }
    }
}
