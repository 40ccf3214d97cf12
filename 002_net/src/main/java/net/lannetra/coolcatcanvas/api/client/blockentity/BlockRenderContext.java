package net.lannetra.coolcatcanvas.api.client.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The API's view of everything a drawer needs beyond its state: the bridged
 * {@link BlockEntityRendererProvider.Context}, the frame's camera and partial tick, the world, and a few
 * helpers that turn raw numbers into ready-to-draw values.
 */
public final class BlockRenderContext {

    private final BlockEntityRendererProvider.Context provider;
    /**
     * Until set is called, the camera is at zero, partialTicks is 0 and level is null, so
     * ticksSince returns 0.
     */
    private Vec3 camera = Vec3.ZERO;
    private float partialTicks;
    private @Nullable Level level;

    BlockRenderContext(final BlockEntityRendererProvider.Context provider) {
        this.provider = provider;
    }

    /**
     * Overwrites all three values together, so the context only holds the most recent frame.
     */
    void set(final Vec3 camera, final float partialTicks, final @Nullable Level level) {
        this.camera = camera;
        this.partialTicks = partialTicks;
        this.level = level;
    }

    /**
     * The bridged vanilla provider, for needs not covered by the helpers below.
     */
    public BlockEntityRendererProvider.Context provider() {
        return this.provider;
    }

    /**
     * The item model resolver
     */
    public ItemModelResolver items() {
        return this.provider.itemModelResolver();
    }

    /**
     * The font for text.
     */
    public Font font() {
        return this.provider.font();
    }

    /**
     * The camera position of the current frame
     */
    public Vec3 camera() {
        return this.camera;
    }

    /**
     * The fractional tick to interpolate a frame by.
     */
    public float partialTicks() {
        return this.partialTicks;
    }

    /**
     * The current level, or {@code null} if none is set.
     */
    public @Nullable Level level() {
        return this.level;
    }

    /**
     * The fractional ticks since a game time, never negative; {@code 0} without a level.
     */
    public float ticksSince(final long gameTime) {
        // With game time 105, gameTime 100 and partial tick 0.5, the result is 5.5. A gameTime in
        // the future clamps to 0.
        return this.level == null ? 0F : Math.max(0F, this.level.getGameTime() - gameTime + this.partialTicks);
    }

    /**
     * A smoothstep transition over {@code ticks} since {@code changedAt}: rises from {@code 0} to {@code 1}
     * when {@code on}, falls from {@code 1} to {@code 0} otherwise.
     */
    public float transition(final long changedAt, final float ticks, final boolean on) {
        // ticks is floored at 0.0001, so zero or negative durations jump straight to the end
        // instead of dividing by zero. With ticks 10, 5 ticks elapsed gives 0.5.
        final float since = Mth.clamp(this.ticksSince(changedAt) / Math.max(ticks, 0.0001F), 0F, 1F);
        // Smoothstep 3t² − 2t³: t 0.25 gives 0.15625 and t 0.5 gives 0.5.
        final float eased = since * since * (3F - 2F * since);
        return on ? eased : 1F - eased;
    }
}
