// Stand-in for the game's Library (com.mojang.blaze3d.audio): the OpenAL device. It opens OpenAL's loopback device,
// an output that needs no sound card, so channels are real OpenAL sources whose mix can be rendered and read.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.SOFTLoopback;

public class Library {
    public static final int SAMPLE_RATE = 44100;

    private long device;
    private long context;

    /** Opens the device and makes its context current; stays closed when OpenAL cannot be loaded here. */
    public void init() {
        try {
            device = SOFTLoopback.alcLoopbackOpenDeviceSOFT((ByteBuffer) null);
        } catch (RuntimeException | LinkageError e) {
            device = 0L;
        }
        if (device == 0L) {
            return;
        }
        ALCCapabilities capabilities = ALC.createCapabilities(device);
        context = ALC10.alcCreateContext(device, new int[] {
                SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT, SOFTLoopback.ALC_MONO_SOFT,
                SOFTLoopback.ALC_FORMAT_TYPE_SOFT, SOFTLoopback.ALC_FLOAT_SOFT,
                ALC10.ALC_FREQUENCY, SAMPLE_RATE, 0});
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(capabilities);
    }

    public boolean isOpen() {
        return context != 0L;
    }

    /** A new channel, or null when the device is closed. */
    public Channel acquireChannel() {
        // No pools or channel limit here; the game's acquireChannel takes a pool and gives null
        // once it is full.
        return isOpen() ? Channel.create() : null;
    }

    /** Mixes {@code frames} mono samples of everything playing and returns them. */
    public float[] render(int frames) {
        float[] samples = new float[frames];
        if (!isOpen()) {
            return samples;
        }
        FloatBuffer out = ByteBuffer.allocateDirect(frames * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        SOFTLoopback.alcRenderSamplesSOFT(device, out, frames);
        out.get(samples);
        return samples;
    }
}
