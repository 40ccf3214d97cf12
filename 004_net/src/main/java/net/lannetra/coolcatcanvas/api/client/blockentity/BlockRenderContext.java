package net.lannetra.coolcatcanvas.api.client.blockentity;

import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_5614;
import net.minecraft.class_918;

import org.jetbrains.annotations.Nullable;

/**
 * Read-only world access for {@linkplain BlockRenderLayer layer} extraction.
 *
 * <p>The owning {@link BlockRenderer} holds one instance and refreshes its
 * per-frame fields through {@link #set} before each extract, so a layer can read
 * the camera, partial ticks and level without keeping references of its own.</p>
 */
public final class BlockRenderContext {
    /**
     * none
     */
    private final class_5614.class_5615 provider;

    private class_243 camera = class_243.field_1353;
    private float partialTicks;
    @Nullable
    private class_1937 level;

    BlockRenderContext(class_5614.class_5615 provider) {
        this.provider = provider;
    }

    /**
     * Called by the owning renderer before each extract. The values belong to the latest call, so
     * a layer must read them during its own extract and not later in submit.
     */
    void set(class_243 camera, float partialTicks, @Nullable class_1937 level) {
        this.camera = camera;
        this.partialTicks = partialTicks;
        this.level = level;
    }

    /** The raw provider, for models or atlases the helpers here don't cover. */
    public class_5614.class_5615 provider() {
        return provider;
    }

    /** The item renderer. */
    public class_918 items() {
        return provider.method_43335();
    }

    /** The font. */
    public class_327 font() {
        return provider.method_32143();
    }

    /** Where the player's camera is this frame. */
    public class_243 camera() {
        return camera;
    }

    public float partialTicks() {
        return partialTicks;
    }

    /**
     * The level the owner sits in, or {@code null} when the block entity has
     * none. A layer that reads the world must cope with it being absent.
     */
    @Nullable
    public class_1937 level() {
        return level;
    }

    /**
     * Fractional ticks elapsed since a game-tick timestamp, including partial
     * ticks. Negative deltas read as no time passed, so a stamp in the future
     * cannot jump ahead. Without a level this answers zero.
     */
    public float ticksSince(long gameTime) {
        // The subtraction runs in long before the float is added. Example: game time 100, stamp 98
        // and partial 0.25 give 2.25. A stamp of 105 gives -4.75, which is clamped to 0.
        return level == null ? 0.0F : Math.max(0.0F, level.method_8510() - gameTime + partialTicks);
    }

    /**
     * Eased progress towards a two-state target over {@code ticks} game ticks,
     * recomputed from the timestamp each frame rather than from a previous
     * frame's value, so it holds no state of its own.
     */
    public float transition(long changedAt, float ticks, boolean on) {
        // The floor on ticks keeps a zero duration from dividing by zero. Such a transition then
        // completes almost at once.
        float since = class_3532.method_15363(ticksSince(changedAt) / Math.max(ticks, 0.0001F), 0.0F, 1.0F);
        // Smoothstep: progress 0.25 eases to 0.15625, and 0.5 stays 0.5.
        float eased = since * since * (3.0F - 2.0F * since);

        // Turning off runs the same curve backwards, from 1 down to 0.
        return on ? eased : 1.0F - eased;
    }
}
