package net.lannetra.coolcatcanvas.internal.client.vfx;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;

import net.lannetra.coolcatcanvas.api.client.vfx.GhostBlocks;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

public final class GhostRenderer {
    // The scale the ghost blocks get rendered at: when drawn through walls
    // they grow slightly, otherwise they shrink a hair around the centre
    private static final float GROW = 1.02F;
    private static final float SHRINK = 0.998F;
    // Packed light value passed to every submitted model: full block and
    // sky light
    private static final int FULL_BRIGHT = 15728880;
    private static final float LIGHT_STRENGTH = 10.0F;
    // One shared display context for every model resolution
    private static final BlockDisplayContext CONTEXT = BlockDisplayContext.create();

    private static final Map<GhostBlocks.Show, RenderPipeline> COMPOSITES =
            new EnumMap<>(GhostBlocks.Show.class);
    private static @Nullable TextureTarget target;
    private static @Nullable BlockModelResolver resolver;
    private static @Nullable GpuBuffer brightLights;
    // One resolved model per block state the ghosts ever show, reused every
    // frame until clearModels is called
    private static final Map<BlockState, BlockModelRenderState> MODELS = new HashMap<>();

    private GhostRenderer() {}

    /**
     * Forgets the cached resolver and every cached model; the next draw
     * rebuilds them against the current model manager.
     */
    public static void clearModels() {
        resolver = null;
        MODELS.clear();
    }

    /**
     * Draws {@code blocks} as ghosts tinted by {@code argb}. Nothing is drawn
     * when there are no blocks, the alpha is zero, or the main target lacks a
     * color or depth view.
     */
    public static void draw(Collection<GhostBlocks.Placed> blocks, int argb, GhostBlocks.Show show, boolean shaded) {
        // Unsigned shift, so an opaque alpha of 0xFF reads as 255, not -1; a fully transparent
        // tint skips all work.
        if (blocks.isEmpty() || argb >>> 24 == 0) return;
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.getMainRenderTarget();
        // The composite writes the color view and samples the depth view, so both must exist.
        if (main.getDepthTextureView() == null || main.getColorTextureView() == null) return;
        TextureTarget ghosts = target(main);

        float size = show == GhostBlocks.Show.THROUGH_WALLS ? GROW : SHRINK;
        drawBlocks(minecraft, ghosts, blocks, size, shaded);
        composite(main, ghosts, argb, show);
    }

    // Renders every ghost's model into the ghost target: the output
    // overrides redirect drawing there, and the models are placed relative
    // to the camera on top of the view rotation
    private static void drawBlocks(Minecraft minecraft, TextureTarget ghosts,
                                    Collection<GhostBlocks.Placed> blocks, float size, boolean shaded) {
        // Depth clears to 1.0, the far plane, so every ghost passes the depth test; without the
        // clear, the last frame's ghosts would remain.
        RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
                ghosts.getColorTexture(), 0, ghosts.getDepthTexture(), 1.0);
        net.minecraft.client.renderer.state.level.CameraRenderState camera =
                minecraft.gameRenderer.getGameRenderState().levelRenderState.cameraRenderState;
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.mul(camera.viewRotationMatrix);
        // Both overrides must stay set until the queued features are rendered below; the finally
        // block resets them so later level drawing goes back to the main target.
        RenderSystem.outputColorTextureOverride = ghosts.getColorTextureView();
        RenderSystem.outputDepthTextureOverride = ghosts.getDepthTextureView();
        try {
            if (resolver == null) resolver = new BlockModelResolver(minecraft.getModelManager());
            // The lambda needs an effectively final local; the field itself can be reset to null
            // by clearModels.
            BlockModelResolver models = resolver;
            if (shaded) {
                // The level's own directional lighting
                minecraft.gameRenderer.getLighting().setupFor(Lighting.Entry.LEVEL);
            } else {
                // Flat, bright lighting
                RenderSystem.setShaderLights(brightLights());
            }
            // Queue the models on the game renderer's feature dispatcher
            net.minecraft.client.renderer.feature.FeatureRenderDispatcher features =
                    minecraft.gameRenderer.getFeatureRenderDispatcher();
            SubmitNodeStorage storage = features.getSubmitNodeStorage();
            // A fresh stack starts at identity; positions are camera-relative, and the view
            // rotation is already on the model-view stack.
            PoseStack pose = new PoseStack();
            for (GhostBlocks.Placed block : blocks) {
                // Resolved once per state, submitted as-is every frame
                BlockModelRenderState model = MODELS.computeIfAbsent(block.state(), state -> {
                    BlockModelRenderState made = new BlockModelRenderState();
                    models.update(made, state, CONTEXT);
                    return made;
                });
                // Empty models push no pose, so the push and pop stay paired.
                if (model.isEmpty()) continue;
                pose.pushPose();
                // Move to the block's centre, relative to the camera
                pose.translate(
                        block.pos().getX() - camera.pos.x + 0.5,
                        block.pos().getY() - camera.pos.y + 0.5,
                        block.pos().getZ() - camera.pos.z + 0.5
                );
                // With the translations around it, a corner at 0 lands at 0.5 − 0.5·size: −0.01
                // and 1.01 for GROW, 0.001 and 0.999 for SHRINK.
                pose.scale(size, size, size);
                // Model coordinates start at the block's corner; shift back
                // so the scaling happens around the block's centre
                pose.translate(-0.5F, -0.5F, -0.5F);
                model.submit(pose, storage, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0);
                pose.popPose();
            }
            // Draw what was queued, then flush the shared buffer source
            features.renderAllFeatures();
            // This must run inside the try, while the output overrides still point at the ghost
            // target.
            minecraft.renderBuffers().bufferSource().endBatch();
        } finally {
            // Restore the level lighting, the output targets and the
            // model-view matrix
            minecraft.gameRenderer.getLighting().setupFor(Lighting.Entry.LEVEL);
            RenderSystem.outputColorTextureOverride = null;
            RenderSystem.outputDepthTextureOverride = null;
            // Pops the matrix pushed before the try, even if drawing throws.
            modelView.popMatrix();
        }
    }

    // The lazily created light buffer for unshaded ghosts: two strong,
    // opposite light directions
    private static GpuBufferSlice brightLights() {
        if (brightLights == null) {
            // Dividing by √3 keeps each light vector (s, s, s) at length LIGHT_STRENGTH: each
            // component is about 5.77, and √(3 · 5.77²) ≈ 10.
            float strength = LIGHT_STRENGTH / (float) Math.sqrt(3.0);
            try (var stack = org.lwjgl.system.MemoryStack.stackPush()) {
                java.nio.ByteBuffer data = Std140Builder.onStack(stack, Lighting.UBO_SIZE)
                        .putVec3(strength, strength, strength)
                        .putVec3(-strength, -strength, -strength)
                        .get();
                brightLights = RenderSystem.getDevice().createBuffer(
                        () -> "CoolCatLib ghost lights", 128 | 8, Lighting.UBO_SIZE);
                RenderSystem.getDevice().createCommandEncoder()
                        .writeToBuffer(brightLights.slice(), data);
            }
        }
        return brightLights.slice();
    }

    // One composite pipeline per mode, built on first use
    private static RenderPipeline composite(GhostBlocks.Show show) {
        return COMPOSITES.computeIfAbsent(show, mode -> RenderPipeline.builder()
                .withLocation(CoolCatCanvas.rl("pipeline/ghost_" + mode.name()))
                .withVertexShader("core/screenquad")
                .withFragmentShader(CoolCatCanvas.rl("core/ghost"))
                .withShaderDefine("GHOST_MODE", mode.ordinal())
                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                .withSampler("GhostSampler")
                .withSampler("GhostDepthSampler")
                .withSampler("DepthSampler")
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES)
                .build());
    }

    // Blends the ghost target over the main color target with a full-screen
    // triangle, tinted by argb
    private static void composite(RenderTarget main, TextureTarget ghosts, int argb, GhostBlocks.Show show) {
        Vector4f modulator = new Vector4f(
                ((argb >> 16) & 0xFF) / 255.0F,
                ((argb >> 8) & 0xFF) / 255.0F,
                (argb & 0xFF) / 255.0F,
                (argb >>> 24) / 255.0F);
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(
                new Matrix4f(), modulator, new Vector3f(), new Matrix4f());
        // Nearest sampling with clamping maps texels one to one, because the ghost target always
        // matches the main target's size.
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

        // No clear value is given, so the ghosts blend over the scene already in the main color
        // target.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "CoolCatLib ghosts", main.getColorTextureView(), OptionalInt.empty())) {
            pass.setPipeline(composite(show));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.bindTexture("GhostSampler", ghosts.getColorTextureView(), nearest);
            pass.bindTexture("GhostDepthSampler", ghosts.getDepthTextureView(), nearest);
            pass.bindTexture("DepthSampler", main.getDepthTextureView(), nearest);
            // Three vertices with the EMPTY format form one full-screen triangle; the screenquad
            // vertex shader makes the positions itself.
            pass.draw(0, 3);
        }
    }

    // The lazily created ghost target, resized whenever the main
    // framebuffer changes size
    private static TextureTarget target(RenderTarget main) {
        if (target == null) {
            // The ghost target needs its own depth buffer, because the composite samples it as
            // GhostDepthSampler.
            target = new TextureTarget("CoolCatLib ghosts", main.width, main.height, true);
        } else if (target.width != main.width || target.height != main.height) {
            target.resize(main.width, main.height);
        }
        return target;
    }
}
