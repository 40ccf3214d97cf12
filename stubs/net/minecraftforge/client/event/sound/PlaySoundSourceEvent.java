// Stand-in for Forge's PlaySoundSourceEvent (net.minecraftforge.client.event.sound): a sound has started playing on its
// channel.
package net.minecraftforge.client.event.sound;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.eventbus.api.Event;

public class PlaySoundSourceEvent extends Event {
    private final SoundInstance sound;
    private final Channel channel;

    /**
     * Forge's event also carries the sound engine and the sound's name.
     */
    public PlaySoundSourceEvent(SoundInstance sound, Channel channel) {
        this.sound = sound;
        this.channel = channel;
    }

    public SoundInstance getSound() {
        return sound;
    }

    public Channel getChannel() {
        return channel;
    }
}
