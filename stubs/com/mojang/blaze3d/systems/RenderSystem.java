// Stand-in for the game's RenderSystem (com.mojang.blaze3d.systems): the recording device and its sampler cache.
// Only what CoolCatLib calls.
package com.mojang.blaze3d.systems;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    /** Where draws go instead of the main target while set (an offscreen pass). */
    public static @Nullable GpuTextureView outputColorTextureOverride;
    public static @Nullable GpuTextureView outputDepthTextureOverride;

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

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    /** The light directions block the next draws are lit with; the stand-in lights nothing. */
    public static void setShaderLights(GpuBufferSlice lights) {
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    /** The game binds its projection, fog, globals and lighting blocks here; the stand-in has none to bind. */
    public static void bindDefaultUniforms(RenderPass pass) {
    }

    // The older game's immediate-mode state: matrices, shader, bound textures and color. The stand-in keeps what is
    // set, so a draw can be read back with what it was drawn with; blending, depth and culling switches change nothing.

    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW_MATRIX = new Matrix4f();
    private static final Object[] SHADER_TEXTURES = new Object[12];
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static int activeTexture;
    private static Supplier<ShaderInstance> shader;

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void applyModelViewMatrix() {
        MODEL_VIEW_MATRIX.set(MODEL_VIEW_STACK);
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW_MATRIX;
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
        RenderSystem.shader = shader;
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        SHADER_TEXTURES[unit] = texture;
    }

    public static void setShaderTexture(int unit, int textureId) {
        SHADER_TEXTURES[unit] = textureId;
    }

    /** The texture set on {@code unit}: a location or a texture id. */
    public static Object getShaderTexture(int unit) {
        return SHADER_TEXTURES[unit];
    }

    public static void activeTexture(int texture) {
        activeTexture = texture - 0x84C0;
    }

    public static void bindTexture(int textureId) {
        SHADER_TEXTURES[activeTexture] = textureId;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFuncSeparate(SourceFactor sourceColor, DestFactor destColor, SourceFactor sourceAlpha, DestFactor destAlpha) {
    }

    public static void enableDepthTest() {
    }

    public static void depthFunc(int function) {
    }

    public static void depthMask(boolean write) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }
}
