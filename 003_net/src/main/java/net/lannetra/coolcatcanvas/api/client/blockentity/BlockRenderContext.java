/*
 * Bundles the renderer provider context with the per-frame camera position, partial ticks and
 * level, which the package-private set replaces. From these it derives elapsed-tick and
 * eased-transition values. Before the first set the level is null, so the timing methods return
 * their no-level values.
 */
package net.lannetra.coolcatcanvas.api.client.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Per-frame view data shared with block entity renderers. */
public final class BlockRenderContext {

    private final BlockEntityRendererProvider.Context provider;
    private Vec3 camera = Vec3.f_82478_;
    private float partialTicks;
    private @Nullable Level level;

    BlockRenderContext(BlockEntityRendererProvider.Context provider) {
        this.provider = provider;
    }

    void set(Vec3 camera, float partialTicks, @Nullable Level level) {
        this.camera = camera;
        this.partialTicks = partialTicks;
        this.level = level;
    }

    public BlockEntityRendererProvider.Context provider() {
        return provider;
    }

    public ItemRenderer items() {
        return provider.m_234447_();
    }

    public Font font() {
        return provider.m_173586_();
    }

    public Vec3 camera() {
        return camera;
    }

    public float partialTicks() {
        return partialTicks;
    }

    public @Nullable Level level() {
        return level;
    }

    /** Ticks elapsed since {@code gameTime} on the world's clock; 0 without a level. */
    public float ticksSince(long gameTime) {
        // Elapsed ticks include partialTicks and never go below 0: with the clock at 100, gameTime
        // 95 and partial 0.5 the result is 5.5, and a future gameTime gives 0.
        return level == null ? 0f : Math.max(0f, level.m_46467_() - gameTime + partialTicks);
    }

    /**
     * A 0-1 smoothstep over {@code ticks} since {@code changedAt}.
     * {@code on} true eases toward 1, false toward 0.
     */
    public float transition(long changedAt, float ticks, boolean on) {
        // The divisor is at least 0.0001, so ticks of 0 does not divide by zero and any elapsed
        // time jumps straight to full. Example: ticks 10 and elapsed 2.5 give t 0.25, smoothed to
        // 0.15625; on returns that, and off returns 0.84375.
        float t = Mth.m_14036_(ticksSince(changedAt) / Math.max(ticks, 1.0E-4f), 0f, 1f);
        t = t * t * (3f - 2f * t);
        return on ? t : 1f - t;
    }
}
