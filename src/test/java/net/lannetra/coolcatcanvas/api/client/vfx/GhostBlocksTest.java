/*
 * Checks that ghost blocks are drawn off screen as camera-relative cubes and then composited over
 * the main render target in their colour. The begin helper draws a frame for its camera, then
 * clears the recorded draws and buffers, so only the ghost pass is counted. Each show mode scales
 * the cube differently: grown by 2 percent through walls, shrunk in the world, or pulled toward
 * the eye over a block. A fully transparent colour draws nothing, and groups lit by the world
 * share one composite with a tint per group. Tints reach the shader as normalised floats in the
 * dynamic transform uniform.
 */
package net.lannetra.coolcatcanvas.api.client.vfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.lannetra.example.ExampleHost;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class GhostBlocksTest {
    /**
     * A block state for a plain block, enough for a cube to be drawn.
     */
    private static final BlockState STONE = new BlockState(new Block());

    /** Starts a frame's ghost pass: the camera of a drawn frame, nothing recorded yet. */
    private static MultiBufferSource.BufferSource begin(ExampleHost host) {
        // The frame sets the camera that the ghost cube's positions are measured from.
        host.frame();
        RenderSystem.getDevice().clearDraws();
        MultiBufferSource.BufferSource buffers = host.minecraft.renderBuffers().bufferSource();
        buffers.clear();
        return buffers;
    }

    /** The smallest and largest corner of the drawn vertices, camera-relative. */
    private static float[] bounds(List<BufferBuilder.Vertex> vertices) {
        // Starting at the float extremes lets the first vertex set each bound; -Float.MAX_VALUE is
        // needed because Float.MIN_VALUE is the smallest positive float, not the most negative.
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (BufferBuilder.Vertex vertex : vertices) {
            box[0] = Math.min(box[0], vertex.x);
            box[1] = Math.min(box[1], vertex.y);
            box[2] = Math.min(box[2], vertex.z);
            box[3] = Math.max(box[3], vertex.x);
            box[4] = Math.max(box[4], vertex.y);
            box[5] = Math.max(box[5], vertex.z);
        }
        return box;
    }

    @Test
    void ghostBlocksAreDrawnOffscreenAndCompositedOverTheWorldInTheirColour() {
        ExampleHost host = ExampleHost.start(null);
        MultiBufferSource.BufferSource buffers = begin(host);
        // Vertices are camera-relative, so expected corners subtract the eye position.
        Vec3 eye = host.minecraft.gameRenderer.getMainCamera().getPosition();
        BlockPos pos = new BlockPos(2, 0, 3);
        // The colour is ARGB: alpha 0x80, red 0xFF, green 0x40, blue 0x20.
        GhostBlocks.draw(List.of(new GhostBlocks.Placed(pos, STONE)), 0x80FF4020, GhostBlocks.Show.THROUGH_WALLS, false);

        // The block's cube, grown by 2 % about its centre so it shows over the real block.
        List<BufferBuilder.Vertex> cube = buffers.vertices(RenderType.solid());
        // One cube of six four-cornered faces.
        assertEquals(24, cube.size());
        float[] box = bounds(cube);
        // Grown 2 percent, the cube's half size is 0.51, so its low x is the block centre minus
        // 0.51.
        assertEquals(pos.getX() + 0.5 - 0.51 - eye.x, box[0], 1e-4);
        assertEquals(pos.getY() + 0.5 + 0.51 - eye.y, box[4], 1e-4);

        // The composite is the last draw of the ghost pass.
        RenderPass.Draw composite = RenderSystem.getDevice().draws().getLast();
        assertEquals(CoolCatCanvas.rl("pipeline/ghost_through_walls"), composite.pipeline().getLocation());
        assertEquals(host.minecraft.getMainRenderTarget().getColorTextureView(), composite.target());
        // The main depth texture is sampled so the composite can compare against the world.
        assertEquals(host.minecraft.getMainRenderTarget().getDepthTextureView(), composite.textures().get("DepthSampler"));
        ByteBuffer transform = composite.uniforms().get("DynamicTransforms").data();
        // The tint sits at byte 64 onward in red, green, blue, alpha order, so 0xFF gives 1, 0x40
        // and 0x20 give their share of 255, and the alpha 0x80 comes last.
        assertEquals(1F, transform.getFloat(64));
        assertEquals(0x40 / 255F, transform.getFloat(68), 1e-6);
        assertEquals(0x20 / 255F, transform.getFloat(72), 1e-6);
        assertEquals(0x80 / 255F, transform.getFloat(76), 1e-6);
    }

    @Test
    void eachShowModeSizesTheGhostAndWorldLitGroupsShareOneCompositeWithTheirTints() {
        ExampleHost host = ExampleHost.start(null);
        BlockPos pos = new BlockPos(-3, 1, 4);
        List<GhostBlocks.Placed> block = List.of(new GhostBlocks.Placed(pos, STONE));
        Vec3 eye;

        MultiBufferSource.BufferSource buffers = begin(host);
        eye = host.minecraft.gameRenderer.getMainCamera().getPosition();
        GhostBlocks.draw(block, 0xFFFFFFFF, GhostBlocks.Show.IN_WORLD, GhostBlocks.Light.SHADED);
        // In the world the cube shrinks to 0.998, so its low x is the centre minus 0.499.
        assertEquals(pos.getX() + 0.5 - 0.499 - eye.x, bounds(buffers.vertices(RenderType.solid()))[0], 1e-4);
        // The show mode reaches the shader as a define holding its ordinal.
        assertEquals(GhostBlocks.Show.IN_WORLD.ordinal(), RenderSystem.getDevice().draws().getLast().pipeline().getShaderDefines().get("GHOST_MODE"));

        buffers = begin(host);
        GhostBlocks.draw(block, 0xFFFFFFFF, GhostBlocks.Show.OVER_BLOCK, GhostBlocks.Light.BRIGHT);
        // Full size, and the whole block pulled toward the eye.
        assertEquals((pos.getX() - eye.x) * 0.997, bounds(buffers.vertices(RenderType.solid()))[0], 1e-4);

        buffers = begin(host);
        // A zero alpha in the colour means nothing is drawn.
        GhostBlocks.draw(block, 0x00FFFFFF, GhostBlocks.Show.ALWAYS, GhostBlocks.Light.BRIGHT);
        assertTrue(buffers.vertices().isEmpty());
        // Neither vertices nor a composite are recorded for an invisible ghost.
        assertTrue(RenderSystem.getDevice().draws().isEmpty());

        buffers = begin(host);
        // Two groups of one block each, the second one block higher, each with its own colour in
        // the same order.
        GhostBlocks.draw(List.of(block, List.of(new GhostBlocks.Placed(pos.above(), STONE))), new int[] {0xFFFF0000, 0x800000FF},
                GhostBlocks.Show.ALWAYS, GhostBlocks.Light.WORLD);
        // World light draws into the moving-block buffer instead of the plain solid one.
        List<BufferBuilder.Vertex> lit = buffers.vertices(RenderTypes.solidMovingBlock());
        // Two cubes of 24 vertices.
        assertEquals(48, lit.size());
        // The first group's vertices are red, and the last vertex, from the second group, is blue
        // at half alpha.
        assertEquals(0xFFFF0000, lit.getFirst().color);
        assertEquals(0x800000FF, lit.getLast().color);
        List<RenderPass.Draw> composites = RenderSystem.getDevice().draws();
        // Both groups go out in a single composite.
        assertEquals(1, composites.size());
        assertEquals(1, composites.getFirst().pipeline().getShaderDefines().get("GHOST_ALPHA"));
    }
}
