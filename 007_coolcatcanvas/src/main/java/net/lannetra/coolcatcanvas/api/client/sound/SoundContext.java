package net.lannetra.coolcatcanvas.api.client.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A snapshot of a sound, passed to a {@link SoundFilterProvider} which may return a {@link SoundFilter} to shape it.
 *
 * @param position the position the sound is played from
 * @param sound    the id of the sound being played, or {@code null}
 * @param source   the {@link SoundSource} category
 * @param relative {@code true} when the sound is played relative to the listener rather than at a world position
 */
public record SoundContext(Vec3 position, @Nullable ResourceLocation sound, SoundSource source, boolean relative) {

    /**
     * {@code true} when the sound is emitted from a location in the world (not relative to the listener).
     */
    public boolean inWorld() {
        // This is always the exact negation of relative.
        return !this.relative;
    }

    @Override
    public @Nullable ResourceLocation sound() {
        return this.sound;
    }
}
