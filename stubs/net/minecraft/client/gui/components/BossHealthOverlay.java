// Stand-in for the game's BossHealthOverlay (net.minecraft.client.gui.components): the boss bars at the top of the HUD.
// A bar is drawn as its name and two filled strips, unless a listener of Forge's BossEventProgress event for it cancels.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.lannetra.coolcatcanvas.internal.client.bossbar.BossBarClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class BossHealthOverlay {
    private static final int BAR_WIDTH = 182;
    private static final int BAR_HEIGHT = 5;

    private final Minecraft minecraft;
    final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public BossHealthOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void update(ClientboundBossEventPacket packet) {
        switch (packet.operation()) {
            case ADD -> events.put(packet.id(), new LerpingBossEvent(packet.id(), packet.name(), packet.progress(),
                    packet.color(), packet.overlay()));
            case UPDATE -> {
                LerpingBossEvent event = events.get(packet.id());
                if (event != null) {
                    event.setName(packet.name());
                    event.setProgress(packet.progress());
                    event.setColor(packet.color());
                    event.setOverlay(packet.overlay());
                }
            }
            case REMOVE -> events.remove(packet.id());
        }
    }

    /** The bars on screen, in the order they were added. */
    public Map<UUID, LerpingBossEvent> events() {
        return events;
    }

    /** One client tick of the bars. */
    public void tick() {
        // CoolCatLib's BossHealthOverlayMixin, at the tail of tick: the styled bars animate.
        BossBarClient.tick(events.values());
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int y = 12;
        for (LerpingBossEvent event : events.values()) {
            CustomizeGuiOverlayEvent.BossEventProgress progress = new CustomizeGuiOverlayEvent.BossEventProgress(graphics,
                    event, y, 10 + minecraft.font.lineHeight);
            if (!MinecraftForge.EVENT_BUS.post(progress)) {
                int left = graphics.guiWidth() / 2 - BAR_WIDTH / 2;
                graphics.fill(left, y, left + BAR_WIDTH, y + BAR_HEIGHT, 0xFF404040);
                int filled = (int) (event.getProgress() * BAR_WIDTH);
                if (filled > 0) {
                    graphics.fill(left, y, left + filled, y + BAR_HEIGHT, 0xFFFFFFFF);
                }
                graphics.text(minecraft.font, event.getName(),
                        graphics.guiWidth() / 2 - minecraft.font.width(event.getName()) / 2, y - 9, 0xFFFFFFFF);
            }
            y += progress.getIncrement();
            if (y >= graphics.guiHeight() / 3) {
                break;
            }
        }
    }
}
