package net.lannetra.coolcatcanvas.api.client.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A sound describing itself to a {@link SoundFilterProvider}: where it is, what it is, and
 * whether it is relative to the listener or placed somewhere in the world.
 *
 * @param sound the sound's id, or {@code null} when there is none
 */
public record SoundContext(Vec3 position, @Nullable ResourceLocation sound, SoundSource source, boolean relative) {

    /** True when the sound is not relative to the listener. */
    public boolean inWorld() {
        return !relative;
    }
}
