package net.lannetra.coolcatcanvas.internal.client.blockentity;

import net.lannetra.coolcatcanvas.internal.mixin.client.render.FrustumInvoker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * A per-frame counter for block entity render caches, plus a frustum test for block-relative boxes.
 * <p>
 * {@link #current()} is the tag a renderer compares cached entries against.
 * {@link #inView(BlockPos, float, float, float, float, float, float)} tests a block-relative box
 * against the main camera's cull frustum.
 */
public final class BlockRenderFrames {

    /**
     * Starts at 0, and int overflow wraps. Tags are only compared for equality, so wrapping
     * matters only for an entry exactly 2^32 frames old.
     */
    private static int frame;

    private BlockRenderFrames() {
    }

    /**
     * Advances the frame counter.
     */
    public static void beginFrame() {
        // Call once per frame before renderers read current(). An extra call makes every entry
        // tagged this frame look stale.
        ++frame;
    }

    /**
     * The current frame's number, for tagging entries created this frame.
     */
    public static int current() {
        return frame;
    }

    /**
     * Whether the given block-relative box intersects the main camera's cull frustum. True when no
     * frustum is available.
     */
    public static boolean inView(BlockPos pos, float x0, float y0, float z0, float x1, float y1, float z1) {
        var frustum = frustum();
        if (frustum == null) return true;
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        // The box offsets are added to the block coordinates. For example, pos (10, 64, -3) with a
        // 0..1 box tests 10..11, 64..65, -3..-2.
        int result = ((FrustumInvoker) frustum).coolcatcanvas$cubeInFrustum(x + x0, y + y0, z + z0, x + x1, y + y1, z + z1);
        // -2 and -1 count as visible
        return result == -2 || result == -1;
    }

    @Nullable
    private static Frustum frustum() {
        var minecraft = Minecraft.getInstance();
        // gameRenderer can be null early in startup. inView then reports true, so nothing is
        // culled.
        return minecraft.gameRenderer == null ? null : minecraft.gameRenderer.getMainCamera().getCullFrustum();
    }
}
