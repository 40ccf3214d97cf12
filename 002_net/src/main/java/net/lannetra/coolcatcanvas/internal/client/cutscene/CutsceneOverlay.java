package net.lannetra.coolcatcanvas.internal.client.cutscene;

import java.util.List;

import net.lannetra.coolcatcanvas.api.cutscene.Cutscene;
import net.lannetra.coolcatcanvas.internal.client.cutscene.editor.CutsceneEditor;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/// Draws the cutscene presentation: the cinema bars easing in and out, the subtitles, the skip
/// prompt, and the fade veil.
public final class CutsceneOverlay {

    /// For how many ticks the cinema bars and the fade settle back to nothing once a playback leaves.
    private static final int TAIL_TICKS = 10;

    /**
     * Ticks over which a subtitle fades in after its start and out before its end; two ticks in
     * gives an alpha of 2 / 5 = 0.4.
     */
    private static final float SUBTITLE_FADE = 5;
    private static final int LINE_HEIGHT = 10;

    private static float tailBars;
    private static float tailAspect;
    private static float tailFade;
    private static int tailColor;
    /**
     * Starting at TAIL_TICKS means there is no tail to draw until a playback leaves.
     */
    private static int tailAge = TAIL_TICKS;

    private CutsceneOverlay() {}

    static void tick() {
        if (tailAge < TAIL_TICKS) tailAge++;
    }

    static void reset() {
        tailAge = TAIL_TICKS;
    }

    /// Remembers how the movie left the screen, so the bars can slide out over it.
    static void leave(PlaybackImpl playback) {
        Cutscene cutscene = playback.cutscene();
        tailBars = cutscene.barsAt(playback.time());
        tailAspect = cutscene.letterbox();
        tailFade = cutscene.fadeAt(playback.time());
        tailColor = cutscene.fadeColor();
        // A movie that left without bars or a fade leaves nothing behind either.
        tailAge = tailBars > 0 || tailFade > 0 ? 0 : TAIL_TICKS;
    }

    /// Draws the presentation for the ticking cutscene, or for the tail of the one that just left,
    /// and returns whether the HUD must stay hidden.
    public static boolean extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        var minecraft = Minecraft.getInstance();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();

        PlaybackImpl playback = CutsceneManager.currentImpl();
        float time;
        float bars = 0;
        float aspect = 0;
        float fade = 0;
        int color = 0;
        if (playback != null) {
            Cutscene cutscene = playback.cutscene();
            time = playback.renderTime(partialTick);
            bars = cutscene.barsAt(time);
            aspect = cutscene.letterbox();
            fade = cutscene.fadeAt(time);
            color = cutscene.fadeColor();
        } else {
            time = 0;
            if (tailAge < TAIL_TICKS) {
                // `left` runs from 1 down to 0 over the tail, then is smoothed; tailAge 5 gives
                // 0.5, and tailAge 2 gives 0.8, smoothed to 0.896.
                float left = 1 - Math.min(1, (tailAge + partialTick) / TAIL_TICKS);
                left = left * left * (3 - 2 * left);
                bars = tailBars * left;
                aspect = tailAspect;
                fade = tailFade * left;
                color = tailColor;
            }
        }

        // width / aspect is the height a view of that ratio needs. At 2.39 on a 480x270 screen
        // that is about 200.8, so each bar is round((270 - 200.8) / 2) = 35, and the side bars are
        // 0 because 270 * 2.39 exceeds 480.
        int barHeight = barSize(height, width / aspectOr(aspect), bars);
        int barWidth = barSize(width, height * aspectOr(aspect), bars);

        // The standalone letterbox widens the bars to whichever of the two is thicker.
        float standalone = LetterboxManager.amount(partialTick);
        if (standalone > 0) {
            barHeight = Math.max(barHeight, barSize(height, width / LetterboxManager.aspect(), standalone));
            barWidth = Math.max(barWidth, barSize(width, height * LetterboxManager.aspect(), standalone));
        }

        if (barHeight > 0) {
            graphics.fill(0, 0, width, barHeight, 0xFF000000);
            graphics.fill(0, height - barHeight, width, height, 0xFF000000);
        }
        if (barWidth > 0) {
            graphics.fill(0, 0, barWidth, height, 0xFF000000);
            graphics.fill(width - barWidth, 0, width, height, 0xFF000000);
        }
        // Drawn over the bars so a fade always reaches the very edge.
        if (fade > 0) {
            // The alpha goes into the top byte, so a fade of 0.5 gives 128 over the cutscene's
            // fade color.
            graphics.fill(0, 0, width, height, (Math.round(fade * 255) << 24) | color);
        }

        if (playback == null) {
            // With no playback the editor HUD still draws, and the HUD is never hidden.
            CutsceneEditor.extractHud(graphics, minecraft);
            return false;
        }

        extractSubtitles(graphics, minecraft.font, playback.cutscene(), time, width, height, barHeight);
        if (playback.cutscene().skippable() && !playback.preview) {
            extractSkipPrompt(graphics, minecraft.font, playback, partialTick, width, height);
        }

        // Only a movie that drives the camera hides the HUD, and only when it asks to.
        return playback.drivesCamera() && playback.cutscene().hideHud();
    }

    /// No aspect stands for an extreme ratio, so the top and bottom bars can close over the
    /// whole screen.
    private static float aspectOr(float aspect) {
        return aspect > 0 ? aspect : 1_000_000;
    }

    /// How thick one bar is to keep a view of the given ratio, on a screen one dimension of which
    /// is `full`. Wider hides from the top and bottom, narrower from the sides.
    private static int barSize(int full, float kept, float amount) {
        // A screen already narrower or shorter than the kept ratio needs no bar; otherwise
        // `amount` scales half of the overflow.
        if (amount <= 0 || kept >= full) return 0;
        return Math.round((full - kept) / 2 * amount);
    }

    private static void extractSubtitles(GuiGraphicsExtractor graphics, Font font, Cutscene cutscene,
                                         float time, int width, int height, int barHeight) {
        for (Cutscene.Subtitle subtitle : cutscene.subtitles()) {
            // Both ends are inclusive, but the alpha there is 0, so the threshold below drops
            // those frames.
            if (time < subtitle.start() || time > subtitle.end()) continue;
            float alpha = Mth.clamp(Math.min(time - subtitle.start(), subtitle.end() - time)
                / SUBTITLE_FADE, 0, 1);
            if (alpha < 0.05F) continue;

            // Keeps a 20-pixel margin on each side, and caps the line width at 360.
            List<FormattedCharSequence> lines = font.split(subtitle.text(), Math.min(width - 40, 360));
            int textHeight = lines.size() * LINE_HEIGHT;
            // Inside the bar when the bar is big enough for the whole block and a breath of air;
            // on top of the picture with a backdrop otherwise.
            boolean inBar = barHeight >= textHeight + 6;
            // With a 35-pixel bar and two lines (20 pixels), the block fits, since 35 >= 26, and
            // sits at 270 - 35 + 7 + 1 = 243.
            int y = inBar ? height - barHeight + (barHeight - textHeight) / 2 + 1
                : height - barHeight - textHeight - 14;
            int color = (Math.round(alpha * 255) << 24) | 0xFFFFFF;

            if (!inBar) {
                // orElse covers a subtitle that splits into no lines.
                int widest = lines.stream().mapToInt(font::width).max().orElse(0);
                graphics.fill((width - widest) / 2 - 5, y - 4, (width + widest) / 2 + 5, y + textHeight + 2,
                    (Math.round(alpha * 140) << 24));
            }
            for (FormattedCharSequence line : lines) {
                graphics.text(font, line, (width - font.width(line)) / 2, y, color, true);
                y += LINE_HEIGHT;
            }
        }
    }

    private static void extractSkipPrompt(GuiGraphicsExtractor graphics, Font font, PlaybackImpl playback,
                                          float partialTick, int width, int height) {
        // On screen on its own at the start of every movie, and again while held.
        float shown = playback.skipHeld > 0 ? 1
            : Mth.clamp((70.0F - playback.age - partialTick) / 15, 0, 1);
        if (shown < 0.05F) return;

        Component hint = Component.translatableWithFallback("cutscene.coolcatcanvas.skip",
            "Hold %s to skip", CutsceneManager.skipKeyName());
        int textWidth = font.width(hint);
        int x = width - textWidth - 10;
        int y = height - 20;
        graphics.text(font, hint, x, y, (Math.round(shown * 200) << 24) | 0xFFFFFF, true);

        // The underline fills with the fraction of SKIP_TICKS the key has been held.
        float held = Mth.clamp(playback.skipHeld / (float) CutsceneManager.SKIP_TICKS, 0, 1);
        graphics.fill(x, y + LINE_HEIGHT, x + textWidth, y + LINE_HEIGHT + 1, (Math.round(shown * 90) << 24) | 0xFFFFFF);
        if (held > 0) {
            graphics.fill(x, y + LINE_HEIGHT, x + Math.round(textWidth * held),
                y + LINE_HEIGHT + 1, 0xFFFFFFFF);
        }
    }
}
