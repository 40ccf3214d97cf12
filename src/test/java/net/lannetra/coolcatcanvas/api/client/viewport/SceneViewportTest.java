/*
 * Checks that a scene viewport draws its blocks, entities and text into its own texture once it is
 * in use, and frees that texture when closed. A viewport is built with chained calls, marked as
 * used, and drawn on the next frame; the buffer source then shows its batches. Sizes are clamped,
 * ids must be unique while a viewport is open, and the bounds grow to hold every block and entity.
 */
package net.lannetra.coolcatcanvas.api.client.viewport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.viewport.SceneViewportManager;
import net.lannetra.example.ExampleHost;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class SceneViewportTest {
    /**
     * Every viewport in these tests uses the gui_test namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("gui_test", path);
    }

    @Test
    void aViewportInUseDrawsItsSceneIntoItsOwnTextureOnTheNextFrame() {
        ExampleHost host = ExampleHost.start(null);
        SceneViewport viewport = SceneViewport.create(id("stage"), 64, 48)
                .block(BlockPos.ZERO, new Block().defaultBlockState())
                .block(new BlockPos(1, 0, 0), new Block().defaultBlockState())
                .entity(host.player, 3, 0, 0, 90)
                .text(FormattedCharSequence.forward("hi"), 2, 2, 0xFFFFFFFF, 1);
        // Until use is called and a frame has passed, nothing has been drawn.
        assertFalse(viewport.isReady());
        viewport.use();
        host.frame();
        assertTrue(viewport.isReady());
        // A drawn viewport owns a positive texture id.
        assertTrue(SceneViewportManager.textureId(viewport) > 0);
        MultiBufferSource.BufferSource buffers = host.minecraft.renderBuffers().bufferSource();
        // Two unit cubes of six faces, then the player, and the label.
        assertEquals(48, buffers.vertices(RenderType.solid()).size());
        assertEquals(List.of("text", "solid", "entity_cutout_no_cull"),
                buffers.drawn().stream().map(batch -> batch.renderType().toString().replaceAll("\\[.*", "")).toList());
        // The first batch, the text, holds four vertices.
        assertEquals(4, buffers.drawn().getFirst().vertices().size());
        assertFalse(buffers.drawn().getLast().vertices().isEmpty());

        viewport.close();
        assertTrue(viewport.isClosed());
        // Closing releases the texture, and its id then reads -1.
        assertEquals(-1, SceneViewportManager.textureId(viewport));
    }

    @Test
    void idsAreUniqueAndTheBoundsHoldEveryBlockAndEntity() {
        ExampleHost host = ExampleHost.start(null);
        SceneViewport viewport = SceneViewport.create(id("bounds"), 1, 5000)
                .block(new BlockPos(0, 0, 0), new Block().defaultBlockState())
                .entity(host.player, 3, 0, 0, 0);
        // A width of 1 is raised to 16 and a height of 5000 is capped at 2048.
        assertEquals(16, viewport.width());
        assertEquals(2048, viewport.height());
        // The first viewport with this id is still open, so a second one with the same id is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> SceneViewport.create(id("bounds"), 32, 32));
        AABB bounds = viewport.bounds();
        assertEquals(0, bounds.minX);
        // The bounds start at the block's corner at 0 and reach to the player at x 3 plus its half
        // width of 0.3.
        assertEquals(3.3, bounds.maxX, 1e-6);
        // The top is the player's height of 1.8, above the one-high block.
        assertEquals(1.8, bounds.maxY, 1e-6);
        viewport.close();
    }
}
