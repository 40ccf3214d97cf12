package net.lannetra.coolcatcanvas.api.client.gui.animation;

import net.lannetra.coolcatcanvas.api.client.gui.placement.ScreenAnchor;

import org.jetbrains.annotations.NotNull;

/**
 * A component that animates in when shown and out when hidden, over {@code duration} ticks.
 * <p>
 * Call {@link #tick()} once per client tick; the subclass turns the progress into the component's position.
 */
public abstract class AnimatedComponent {
    private final float duration;
    private float time;
    private boolean shown;

    /**
     * @param duration ticks the animation takes from hidden to shown
     */
    protected AnimatedComponent(float duration) {
        this.duration = duration;
    }

    /**
     * A width and height.
     */
    public record Size(int width, int height) {
    }

    /**
     * Starts animating in.
     */
    public void show() {
        shown = true;
    }

    /**
     * Starts animating out.
     */
    public void hide() {
        shown = false;
    }

    /**
     * Advances the animation one tick toward shown or hidden.
     */
    public void tick() {
        time = shown ? Math.min(duration, time + 1) : Math.max(0, time - 1);
    }

    /**
     * How far in the component is: 0 hidden, 1 shown.
     */
    public float getProgress() {
        if (duration <= 0) return shown ? 1 : 0;
        return time / duration;
    }

    /**
     * The part of a {@code width} × {@code height} component still hidden; {@code inverted}, as negative
     * sizes (an offset back toward where it comes in from).
     */
    protected Size getRelativeSize(int width, int height, boolean inverted) {
        float hidden = (1 - getProgress()) * (inverted ? -1 : 1);
        return new Size(Math.round(width * hidden), Math.round(height * hidden));
    }

    /**
     * Where a component {@code width} × {@code height}, placed against {@code screenAnchor} with {@code padding},
     * is drawn now.
     */
    @NotNull
    public abstract Position getAlignedPosition(ScreenAnchor screenAnchor, int screenWidth, int screenHeight, int width, int height, int padding);

    /**
     * Where a component whose resting place is ({@code x}, {@code y}) is drawn now.
     */
    @NotNull
    public abstract Position getRelativePosition(ScreenAnchor screenAnchor, int x, int y, int width, int height, int padding);
}
