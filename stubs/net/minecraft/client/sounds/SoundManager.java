// Stand-in for the game's SoundManager (net.minecraft.client.sounds): the client's sound manager over its engine.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import net.lannetra.coolcatcanvas.internal.mixin.client.sound.SoundManagerAccessor;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class SoundManager implements SoundManagerAccessor {
    private final SoundEngine soundEngine = new SoundEngine();

    /** Plays a sound in the world (or relative to the listener); the channel it plays on, null without a device. */
    public @Nullable Channel play(SoundEvent sound, SoundSource source, Vec3 position, boolean relative, float volume,
                                  float pitch) {
        return soundEngine.play(sound.getLocation(), source, position, relative, volume, pitch);
    }

    public void tick(boolean paused) {
        if (!paused) {
            soundEngine.tick();
        }
    }

    @Override
    public SoundEngine coolcatlib$soundEngine() {
        return soundEngine;
    }
}
