/*
 * Holds one skybox's id, its optional definition file and its current definition, plus a blend
 * value that a Tween eases toward 1 on enable and toward 0 on disable. The blend is advanced only
 * when read: each blend() call feeds the Tween the game-clock seconds since the previous read, so
 * the value is current whenever the manager asks for it.
 */
package net.lannetra.coolcatcanvas.internal.client.sky;

import net.lannetra.coolcatcanvas.api.client.sky.Skybox;
import net.lannetra.coolcatcanvas.api.client.sky.SkyboxDefinition;
import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.coolcatcanvas.internal.client.GameClock;
import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

/** A registered {@link Skybox}; its blend follows the game clock, so it needs no ticking. */
final class SkyboxImpl implements Skybox {
    private final ResourceLocation id;
    /** The definition file, or {@code null} for a definition given in code. */
    final @Nullable ResourceLocation file;
    /**
     * Not final and package-private, because SkyboxManager assigns it when it registers the skybox
     * and again on each reload from its file; it is null when that read fails.
     */
    @Nullable SkyboxDefinition definition;

    private final Tween blend = new Tween(0f);
    private boolean enabled;
    /**
     * Starts at construction time, so the first blend() read measures from when the skybox was
     * created.
     */
    private double lastSeconds = GameClock.seconds();

    SkyboxImpl(ResourceLocation id, @Nullable ResourceLocation file, @Nullable SkyboxDefinition definition) {
        this.id = id;
        this.file = file;
        this.definition = definition;
    }

    @Override
    public ResourceLocation id() {
        return id;
    }

    @Override
    public @Nullable SkyboxDefinition definition() {
        return definition;
    }

    @Override
    public void enable(int ticks) {
        blend(); // the blend starts from where it is now
        enabled = true;
        blend.animateTo(ticks, Easing.SINE_IN_OUT, 1f);
    }

    @Override
    public void disable(int ticks) {
        // Brings the blend up to date first, like enable, so the fade-out starts from the current
        // value.
        blend();
        enabled = false;
        blend.animateTo(ticks, Easing.SINE_IN_OUT, 0f);
    }

    @Override
    public void disableInstantly() {
        enabled = false;
        // Jumps straight to 0 without reading the clock; the next blend() read still advances the
        // Tween by the whole gap since the last read.
        blend.set(0f);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public float blend() {
        double now = GameClock.seconds();
        // Elapsed seconds since the last read; a zero gap leaves the value where it is.
        blend.update((float) (now - lastSeconds));
        lastSeconds = now;
        return blend.value[0];
    }
}
