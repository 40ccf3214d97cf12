// Stand-in for the game's RenderSystem (com.mojang.blaze3d.systems): the recording device and its sampler cache.
// Only what CoolCatLib calls.
package com.mojang.blaze3d.systems;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private static final Queue<Runnable> RENDER_CALLS = new ConcurrentLinkedQueue<>();
    private static Thread renderThread;

    private RenderSystem() {
    }

    /** The thread that replays the recorded calls each frame (the client's). */
    public static boolean isOnRenderThread() {
        return renderThread == null || Thread.currentThread() == renderThread;
    }

    public static void recordRenderCall(Runnable call) {
        RENDER_CALLS.add(call);
    }

    /** Runs the calls recorded off the render thread; the frame calls it. */
    public static void replayQueue() {
        renderThread = Thread.currentThread();
        Runnable call;
        while ((call = RENDER_CALLS.poll()) != null) {
            call.run();
        }
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    /** The game binds its projection, fog, globals and lighting blocks here; the stand-in has none to bind. */
    public static void bindDefaultUniforms(RenderPass pass) {
    }
}
