package net.lannetra.coolcatcanvas.internal.client.bossbar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lannetra.coolcatcanvas.api.client.bossbar.BossBarRenderer;
import net.lannetra.coolcatcanvas.api.client.bossbar.BossBarView;
import net.lannetra.coolcatcanvas.internal.bossbar.BossBarStylePayload;
import net.lannetra.coolcatcore.api.event.v2.client.ClientPlayerEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Client state for the styled boss bars.
 *
 * <p>Holds the bar-to-style links and everything a renderer animates: a health
 * value eased toward the real one, the trailing "damage taken" value, a timer
 * for the damage flash, and a per-bar age.
 */
public final class BossBarClient {

    private static final Map<ResourceLocation, BossBarRenderer> RENDERERS = new HashMap<>();
    private static final Map<UUID, Link> LINKS = new HashMap<>();

    /** Ticks the trailing bar stays before it drains toward the real value. */
    private static final int TRAIL_HOLD = 12;
    /** Fraction the trailing bar closes per tick once its hold expires. */
    private static final float TRAIL_DRAIN = 0.012F;
    /** Ticks the hit flash lasts after a damage tick. */
    private static final int HURT_TICKS = 10;

    private BossBarClient() {
    }

    public static void init() {
        // Only links are cleared on leaving; registered renderers stay for the next world.
        ClientPlayerEvents.LEAVE.register(player -> LINKS.clear());
    }

    public static void register(ResourceLocation style, BossBarRenderer renderer) {
        RENDERERS.put(style, renderer);
    }

    /** Applies a link payload: links the bar to a style, or unlinks it. */
    public static void onStyle(BossBarStylePayload payload) {
        if (payload.style() == null) {
            LINKS.remove(payload.bar());
        } else {
            // A null style unlinks. A repeated payload replaces the link and resets its animation
            // and age.
            LINKS.put(payload.bar(), new Link(payload.style(), payload.entityId()));
        }
    }

    /** Whether the bar is styled and its style renders on this client. */
    public static boolean custom(BossEvent event) {
        Link link = LINKS.get(event.getId());
        return link != null && RENDERERS.containsKey(link.style);
    }

    /** Advances every styled bar one tick and drops links to bars that are gone. */
    public static void tick(Iterable<? extends BossEvent> events) {
        Set<UUID> up = new HashSet<>();
        for (BossEvent event : events) {
            up.add(event.getId());
            Link link = LINKS.get(event.getId());
            if (link == null) {
                continue;
            }
            float progress = event.getProgress();
            link.age++;
            link.shownO = link.shown;
            // shown starts at -1 and marks a bar never ticked, so draw falls back to the raw
            // progress.
            if (link.shown < 0.0F) {
                // First sight: start at the real value, nothing to animate from.
                link.trail = progress;
                link.shownO = progress;
                link.shown = progress;
                continue;
            }
            // The margin covers easing residue. shown only halves its gap each tick, so after a
            // drop it stays above progress for a while. Each of those ticks re-arms the hold and
            // the flash until the gap is under 0.0005. For a drop of 0.5 that takes about ten
            // ticks.
            if (progress < link.shown - 0.0005F) {
                // Losing health: the trail snaps up to where the bar was, then lingers.
                if (link.hold <= 0) {
                    // Only snapped when no hold is running, and never lowered, so back-to-back
                    // hits keep the highest point.
                    link.trail = Math.max(link.trail, link.shown);
                }
                link.hold = TRAIL_HOLD;
                link.hurt = HURT_TICKS;
            }
            // Ease the shown bar toward the real value
            link.shown += (progress - link.shown) * 0.5F;
            if (link.hurt > 0) {
                link.hurt--;
            }
            if (link.hold > 0) {
                link.hold--;
            } else {
                // The trail never sinks below the real value. Draining a full-bar gap of 1.0 at
                // 0.012 per tick takes about 84 ticks after the hold.
                link.trail = Math.max(progress, link.trail - TRAIL_DRAIN);
            }
        }
        // Links survive only for bars in this tick's list. A link whose bar is not listed yet is
        // dropped here.
        LINKS.keySet().retainAll(up);
    }

    /**
     * Draws the styled bar, if any. Coordinates are in {@code GuiGraphicsExtractor}
     * space.
     *
     * @return the custom renderer's result, or {@code 0} if no custom renderer drew the bar
     */
    public static int draw(GuiGraphicsExtractor graphics, BossEvent event, int y) {
        Link link = LINKS.get(event.getId());
        BossBarRenderer renderer = link == null ? null : RENDERERS.get(link.style);
        if (renderer == null) {
            return 0;
        }
        Minecraft minecraft = Minecraft.getInstance();
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Interpolates between the last two ticks, the same way the camera zoom does.
        float shown = link.shown < 0.0F ? event.getProgress() : link.shownO + (link.shown - link.shownO) * partial;
        // A negative id means the bar has no entity. An id with no loaded entity also yields null.
        @Nullable Entity entity = link.entityId >= 0 && minecraft.level != null ? minecraft.level.getEntity(link.entityId) : null;
        BossBarView view = new BossBarView(event, link.style, entity,
                shown, Math.max(shown, link.trail),
                Math.max(0.0F, (link.hurt - partial) / HURT_TICKS),
                link.age + partial);
        return renderer.render(graphics, view, y);
    }

    private static final class Link {
        final ResourceLocation style;
        final int entityId;
        float shown = -1.0F;
        float shownO;
        float trail;
        int hold;
        int hurt;
        int age;

        Link(ResourceLocation style, int entityId) {
            this.style = style;
            this.entityId = entityId;
        }
    }
}
