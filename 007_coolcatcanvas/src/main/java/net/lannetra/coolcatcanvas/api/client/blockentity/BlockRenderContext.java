package net.lannetra.coolcatcanvas.api.client.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Per-frame state shared with every layer.
 *
 * <p>Reused across extractions, so it is valid only during the {@code extract()} call it was passed into.
 */
public final class BlockRenderContext {
    /**
     * One context serves every extraction of this renderer. set() refreshes it before each extract
     * call, so values read later belong to whichever block was extracted last.
     */
    private final BlockEntityRendererProvider.Context provider;
    private Vec3 camera = Vec3.ZERO;
    private float partialTicks;
    @Nullable
    private Level level;

    /**
     * @param provider the provider the hosting renderer is given, for its item and font renderers
     */
    BlockRenderContext(BlockEntityRendererProvider.Context provider) {
        this.provider = provider;
    }

    /**
     * Refreshes the frame state.
     *
     * @param camera       the camera position the frame renders from
     * @param partialTicks interpolation between the previous and current tick
     * @param level        the level the block being extracted sits in
     */
    void set(Vec3 camera, float partialTicks, @Nullable Level level) {
        this.camera = camera;
        this.partialTicks = partialTicks;
        this.level = level;
    }

    /**
     * Gives access to the providing renderer.
     *
     * @return the provider the hosting renderer was given
     */
    public BlockEntityRendererProvider.Context provider() {
        return provider;
    }

    /**
     * Gives access to the item renderer for drawing carried stacks.
     *
     * @return the provider's item renderer
     */
    public ItemRenderer items() {
        return provider.getItemRenderer();
    }

    /**
     * Gives access to the font for measuring or snapshotting text.
     *
     * @return the provider's font
     */
    public Font font() {
        return provider.getFont();
    }

    /**
     * Gives the camera position this frame renders from.
     *
     * @return the frame's camera position
     */
    public Vec3 camera() {
        return camera;
    }

    /**
     * Gives the frame's interpolation.
     *
     * @return the interpolation between the previous and current tick
     */
    public float partialTicks() {
        return partialTicks;
    }

    /**
     * Gives the level the block sits in.
     *
     * @return the level, or {@code null} when there is none
     */
    @Nullable
    public Level level() {
        return level;
    }

    /**
     * Measures an event against the current world clock.
     *
     * @param gameTime the game time the event happened at
     * @return the ticks since, never negative, or {@code 0} without a level
     */
    public float ticksSince(long gameTime) {
        // Adds partialTicks so the age grows smoothly between ticks. For example, game time 100,
        // event at 98 and partial 0.25 give 2.25. An event stamped later than now yields 0 instead
        // of a negative age.
        return level == null ? 0 : Math.max(0, level.getGameTime() - gameTime + partialTicks);
    }

    /**
     * Curves a toggle's age into a smoothstep progress.
     *
     * @param changedAt the game time the flag last changed
     * @param duration  the ticks one way takes
     * @param towardOn  whether the flag now holds
     * @return the progress in {@code [0, 1]} from off at {@code 0} to on at {@code 1}
     */
    public float transition(long changedAt, float duration, boolean towardOn) {
        // A zero or negative duration is raised to 0.0001 to avoid dividing by zero. Such a toggle
        // jumps to its end once any time has passed.
        float t = Mth.clamp(ticksSince(changedAt) / Math.max(duration, 0.0001F), 0, 1);
        // Smoothstep 3t² − 2t³: flat at both ends. For example, t = 0.25 gives 0.15625 and t = 0.5
        // gives 0.5.
        float eased = t * t * (3 - 2 * t);
        // Turning off mirrors the curve, so progress falls from 1 to 0 over the same duration.
        return towardOn ? eased : 1 - eased;
    }
}
