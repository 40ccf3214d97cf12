// Stand-in for the game's Channel (com.mojang.blaze3d.audio): one OpenAL source. It carries what CoolCatLib's
// channel mixin adds (the host's part of applying it): the bound sound, and a refilter whenever the position or
// relativity is set.
package com.mojang.blaze3d.audio;

import net.lannetra.coolcatcanvas.api.client.sound.SoundContext;
import net.lannetra.coolcatcanvas.internal.client.sound.FilterableChannel;
import net.lannetra.coolcatcanvas.internal.client.sound.SoundFilterManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.openal.AL10;

public class Channel implements FilterableChannel {
    private final int source;

    // Added by the channel mixin.
    private Vec3 coolcatlib$position = Vec3.ZERO;
    private boolean coolcatlib$relative;
    private @Nullable ResourceLocation coolcatlib$sound;
    private SoundSource coolcatlib$source = SoundSource.MASTER;

    private Channel(int source) {
        this.source = source;
    }

    static @Nullable Channel create() {
        AL10.alGetError(); // an error left by an earlier call is not this one's
        int source = AL10.alGenSources();
        return AL10.alGetError() == AL10.AL_NO_ERROR ? new Channel(source) : null;
    }

    /** The OpenAL source this channel plays on. */
    public int source() {
        return source;
    }

    public void setSelfPosition(Vec3 position) {
        AL10.alSource3f(source, AL10.AL_POSITION, (float) position.x, (float) position.y, (float) position.z);
        // The channel mixin, at the tail.
        coolcatlib$position = position;
        coolcatlib$refilter();
    }

    public void setRelative(boolean relative) {
        AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, relative ? AL10.AL_TRUE : AL10.AL_FALSE);
        // The channel mixin, at the tail.
        coolcatlib$relative = relative;
        coolcatlib$refilter();
    }

    public void setVolume(float volume) {
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
    }

    public void setPitch(float pitch) {
        AL10.alSourcef(source, AL10.AL_PITCH, pitch);
    }

    /** Plays an OpenAL buffer on this channel. */
    public void attachStaticBuffer(int buffer) {
        // Takes a raw OpenAL buffer name, where the game's method takes a SoundBuffer.
        AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
    }

    public void play() {
        AL10.alSourcePlay(source);
    }

    public void stop() {
        AL10.alSourceStop(source);
    }

    public boolean stopped() {
        return AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_STOPPED;
    }

    public void destroy() {
        AL10.alSourceStop(source);
        AL10.alDeleteSources(source);
    }

    @Override
    public void coolcatlib$setSound(ResourceLocation sound, SoundSource source) {
        this.coolcatlib$sound = sound;
        this.coolcatlib$source = source;
    }

    @Override
    public void coolcatlib$refilter() {
        SoundFilterManager.apply(source, new SoundContext(coolcatlib$position, coolcatlib$sound, coolcatlib$source,
                coolcatlib$relative));
    }
}
