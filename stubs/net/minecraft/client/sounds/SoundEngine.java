// Stand-in for the game's SoundEngine (net.minecraft.client.sounds): plays sounds on OpenAL channels, posting Forge's
// PlaySoundSourceEvent once one plays. There are no sound files here, so a sound plays a blank (silent) placeholder buffer.
package net.minecraft.client.sounds;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import net.lannetra.coolcatcanvas.internal.mixin.client.sound.SoundEngineAccessor;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.openal.AL10;

public class SoundEngine implements SoundEngineAccessor {
    private final Library library = new Library();
    private final ChannelAccess channelAccess = new ChannelAccess(library);
    private boolean loaded;
    private int blank;

    private void loadLibrary() {
        if (!loaded) {
            loaded = true;
            library.init();
            if (library.isOpen()) {
                blank = AL10.alGenBuffers();
                ByteBuffer silence = ByteBuffer.allocateDirect(Library.SAMPLE_RATE / 10 * 2).order(ByteOrder.nativeOrder());
                AL10.alBufferData(blank, AL10.AL_FORMAT_MONO16, silence, Library.SAMPLE_RATE);
            }
        }
    }

    /** Plays {@code sound} at {@code position} (relative to the listener when {@code relative}); null without a device. */
    public @Nullable Channel play(ResourceLocation sound, SoundSource source, Vec3 position, boolean relative,
                                  float volume, float pitch) {
        loadLibrary();
        Channel channel = channelAccess.createChannel();
        if (channel == null) {
            return null;
        }
        channel.setVolume(volume);
        channel.setPitch(pitch);
        channel.setRelative(relative);
        channel.setSelfPosition(position);
        channel.attachStaticBuffer(blank);
        channel.play();
        MinecraftForge.EVENT_BUS.post(new PlaySoundSourceEvent(new SoundInstance() {
            @Override
            public ResourceLocation getLocation() {
                return sound;
            }

            @Override
            public SoundSource getSource() {
                return source;
            }
        }, channel));
        return channel;
    }

    public void tick() {
        channelAccess.scheduleTick();
    }

    /** The OpenAL device, for reading what it mixes. */
    public Library library() {
        loadLibrary();
        return library;
    }

    @Override
    public ChannelAccess coolcatlib$channelAccess() {
        return channelAccess;
    }
}
