package net.lannetra.coolcatcanvas.api.client.sound;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import net.lannetra.coolcatcanvas.internal.mixin.client.sound.SoundManagerAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;

/** Plays a steady tone on a channel of the stand-in sound engine and reads how loud the mix comes out. */
public final class Listening {
    private Listening() {
    }

    /** A sound in {@code source} at the listener, playing a constant level forever. */
    public static Channel steady(Minecraft minecraft, SoundEvent sound, SoundSource source) {
        // Three seconds of mixing first, so the tail of an earlier sound's reverb has died away.
        ((SoundManagerAccessor) minecraft.getSoundManager()).coolcatlib$soundEngine().library().render(3 * Library.SAMPLE_RATE);
        // Playing the event only yields a channel; it is stopped so its sound can be replaced by
        // the tone.
        Channel channel = minecraft.getSoundManager().play(sound, source, Vec3.ZERO, false, 1F, 1F);
        channel.stop();
        int buffer = AL10.alGenBuffers();
        // A tenth of a second of 16-bit mono: SAMPLE_RATE / 10 samples of two bytes each.
        ByteBuffer pcm = ByteBuffer.allocateDirect(Library.SAMPLE_RATE / 10 * 2).order(ByteOrder.nativeOrder());
        while (pcm.hasRemaining()) {
            // Every sample is equal, so the level is constant and any filter shows as a plain
            // ratio.
            pcm.putShort((short) 16000);
        }
        // flip limits the buffer to the bytes written and rewinds it, so the whole tone is
        // uploaded.
        AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, pcm.flip(), Library.SAMPLE_RATE);
        channel.attachStaticBuffer(buffer);
        // Looping the short buffer keeps the tone going until the channel is stopped.
        AL10.alSourcei(channel.source(), AL10.AL_LOOPING, AL10.AL_TRUE);
        channel.play();
        return channel;
    }

    /** How loud everything playing mixes to, once settled. */
    public static float level(Minecraft minecraft) {
        float[] samples = ((SoundManagerAccessor) minecraft.getSoundManager()).coolcatlib$soundEngine().library().render(4096);
        // The last of 4096 samples, read after the filters have had time to settle.
        return samples[samples.length - 1];
    }
}
