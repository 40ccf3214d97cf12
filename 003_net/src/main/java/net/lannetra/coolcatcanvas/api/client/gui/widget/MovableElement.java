package net.lannetra.coolcatcanvas.api.client.gui.widget;

import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.gui.navigation.ScreenPosition;

import org.jetbrains.annotations.NotNull;

public interface MovableElement {
    /**
     * Move the element to a direction relative to its current position.
     */
    default boolean step(@NotNull ScreenPosition currentPosition, @NotNull ScreenDirection direction) {
        // Steps from the position passed in, not from any stored one, so callers must supply where
        // the element is now; the result is whatever moveTo returns.
        return moveTo(currentPosition.step(direction));
    }

    /**
     * Move the element to the given coordinates.
     */
    boolean moveTo(int x, int y);

    /**
     * Move the element to a position.
     */
    default boolean moveTo(@NotNull ScreenPosition position) {
        return moveTo(position.x(), position.y());
    }
}
