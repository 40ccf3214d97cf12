/*
 * Checks that a slide animation moves an element from just off its anchored screen edge to its
 * resting place and back, at an even rate over its tick duration. Each call asks for a place on a
 * 400 by 200 screen, for a 100 by 20 element with a margin of 4. The tests check positions after a
 * given number of ticks, and that a slide moves along its own axis only.
 */
package net.lannetra.coolcatcanvas.api.client.gui.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.lannetra.coolcatcanvas.api.client.gui.placement.ScreenAnchor;

import org.junit.jupiter.api.Test;

class SlideAnimationTest {
    /**
     * Only the x of the aligned position, which is all most of these checks need.
     */
    private static int x(SlideAnimation slide, ScreenAnchor anchor) {
        return slide.getAlignedPosition(anchor, 400, 200, 100, 20, 4).x();
    }

    private static void tick(SlideAnimation slide, int ticks) {
        for (int i = 0; i < ticks; i++) slide.tick();
    }

    @Test
    void anElementSlidesInFromItsEdgeOverTheDurationAndBackOut() {
        SlideAnimation slide = new SlideAnimation(4, SlideAnimation.Direction.HORIZONTAL);
        // Before show the element sits exactly its own width left of the screen, so its right edge
        // touches x 0.
        assertEquals(-100, x(slide, ScreenAnchor.TOP_LEFT));
        slide.show();
        tick(slide, 2);
        // Two of four ticks are half the 104 pixel run from -100 to 4, giving -100 + 52 = -48.
        assertEquals(-48, x(slide, ScreenAnchor.TOP_LEFT));
        // Ticking past the duration holds the element at its resting x instead of running on.
        tick(slide, 5);
        assertEquals(4, x(slide, ScreenAnchor.TOP_LEFT));
        assertEquals(4, slide.getAlignedPosition(ScreenAnchor.TOP_LEFT, 400, 200, 100, 20, 4).y());
        slide.hide();
        tick(slide, 1);
        // Hiding runs back at the same rate, so one tick takes 26 pixels off 4, giving -22.
        assertEquals(-22, x(slide, ScreenAnchor.TOP_LEFT));
    }

    @Test
    void theSlideRunsTowardTheAnchoredSideAlongItsOwnAxisOnly() {
        SlideAnimation slide = new SlideAnimation(4, SlideAnimation.Direction.VERTICAL);
        // A vertical slide leaves x at the resting value 400 - 100 - 4 = 296.
        assertEquals(296, x(slide, ScreenAnchor.BOTTOM_RIGHT));
        // Hidden, the bottom-anchored element sits just below the 200 high screen instead of at
        // its resting y of 176.
        assertEquals(200, slide.getAlignedPosition(ScreenAnchor.BOTTOM_RIGHT, 400, 200, 100, 20, 4).y());
        assertEquals(new Position(296, 200), slide.getRelativePosition(ScreenAnchor.BOTTOM_RIGHT, 296, 176, 100, 20, 4));
        // A centred element has no edge to slide toward, so the test expects its place unchanged
        // even while hidden.
        assertEquals(new Position(150, 176), slide.getRelativePosition(ScreenAnchor.CENTER, 150, 176, 100, 20, 4));
    }
}
