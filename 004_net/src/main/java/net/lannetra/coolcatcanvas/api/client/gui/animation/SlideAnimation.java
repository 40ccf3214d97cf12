package net.lannetra.coolcatcanvas.api.client.gui.animation;

import net.lannetra.coolcatcanvas.api.client.gui.placement.ScreenAnchor;

import org.jetbrains.annotations.NotNull;

/**
 * A component animation that adds padding based on the component's width or height.
 */
public class SlideAnimation extends AnimatedComponent {
    private final Direction direction;

    /**
     * The direction in which a slide animation occurs.
     */
    public enum Direction {
        /**
         * Horizontal animation axis.
         */
        HORIZONTAL,

        /**
         * Vertical animation axis.
         */
        VERTICAL
    }

    /**
     * Create a new slide animation.
     *
     * @param duration  duration of the animation
     * @param direction direction of the animation axis
     */
    public SlideAnimation(float duration, Direction direction) {
        super(duration);
        this.direction = direction;
    }

    @Override
    @NotNull
    public Position getAlignedPosition(ScreenAnchor screenAnchor, int screenWidth, int screenHeight, int width, int height, int padding) {
        // Width and height are measured with the padding included on both axes.
        final var relativeSize = getRelativeSize(width + padding, height + padding, true);
        // Only the animated axis gets the extra relative size, while the other axis keeps plain
        // padding. With HORIZONTAL and padding 4, x uses 4 + relativeSize.width() and y uses 4.
        final var paddingX = direction == Direction.HORIZONTAL ? padding + relativeSize.width() : padding;
        final var paddingY = direction == Direction.VERTICAL ? padding + relativeSize.height() : padding;

        final var xOffset = screenAnchor.getX(screenWidth, width, paddingX);
        final var yOffset = screenAnchor.getY(screenHeight, height, paddingY);
        return new Position(xOffset, yOffset);
    }

    @Override
    @NotNull
    public Position getRelativePosition(ScreenAnchor screenAnchor, int x, int y, int width, int height, int padding) {
        final var relativeSize = getRelativeSize(width + padding, height + padding, true);
        // Unlike in getAlignedPosition, the padding itself is not added here. Only the animated
        // amount is applied, negated, on the chosen axis, and the other axis is offset by 0.
        final var paddingX = direction == Direction.HORIZONTAL ? relativeSize.width() : 0;
        final var paddingY = direction == Direction.VERTICAL ? relativeSize.height() : 0;

        final var xOffset = screenAnchor.computeOffsetX(x, -paddingX);
        final var yOffset = screenAnchor.computeOffsetY(y, -paddingY);
        return new Position(xOffset, yOffset);
    }
}
