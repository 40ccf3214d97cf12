/*
 * Bundles one frame's values for a screen effect, which are handed to bindings. The player and
 * level may be null, and inWorld reports when both are present.
 */
package net.lannetra.coolcatcanvas.api.client.effect;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.Nullable;

/** One frame of state for a screen effect; passed to bindings. */
public record EffectContext(ScreenEffect effect,
                            @Nullable LocalPlayer player,
                            @Nullable ClientLevel level,
                            float partialTick,
                            float time,
                            float deltaTime,
                            float age,
                            float strength,
                            int width,
                            int height) {

    public Minecraft minecraft() {
        return Minecraft.getInstance();
    }

    /**
     * Bindings should check this before using player or level, because either can be null.
     */
    public boolean inWorld() {
        return this.player != null && this.level != null;
    }

    @Nullable
    public LocalPlayer player() {
        return this.player;
    }

    @Nullable
    public ClientLevel level() {
        return this.level;
    }

    /**
     * Maps a frame's context to a strength value.
     */
    @FunctionalInterface
    public interface StrengthFunction {
        float strength(EffectContext context);
    }
}
