/*
 * Checks that a movable element steps one pixel in a screen direction and passes the new
 * coordinates to its single move method. The lambda plays that method, stores what it accepts and
 * refuses any negative x.
 */
package net.lannetra.coolcatcanvas.api.client.gui.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.gui.navigation.ScreenPosition;

import org.junit.jupiter.api.Test;

class MovableElementTest {

    @Test
    void anElementStepsOnePixelFromItsPositionAndMayRefuseTheMove() {
        int[] at = new int[2];
        // Accepting a move writes the coordinates into the array, so the test can see where the
        // element went.
        MovableElement element = (x, y) -> {
            if (x < 0) return false;
            at[0] = x;
            at[1] = y;
            return true;
        };
        // Stepping down from (10, 10) raises y by one, giving (10, 11).
        element.step(new ScreenPosition(10, 10), ScreenDirection.DOWN);
        assertEquals(10, at[0]);
        assertEquals(11, at[1]);
        // Stepping left from x 0 asks for x -1, which the lambda refuses, so step returns false
        // and the stored place is left alone.
        assertFalse(element.step(new ScreenPosition(0, 5), ScreenDirection.LEFT));
        assertEquals(11, at[1]);
    }

}
