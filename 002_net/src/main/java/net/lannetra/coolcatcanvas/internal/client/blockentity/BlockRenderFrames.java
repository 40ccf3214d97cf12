package net.lannetra.coolcatcanvas.internal.client.blockentity;

import net.lannetra.coolcatcanvas.internal.mixin.client.render.FrustumInvoker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Per-frame block-entity state.
 *
 * <p>The counter is the invalidation: {@link #beginFrame} runs once per frame,
 * and anything cached per frame is stamped with {@link #current} and discarded
 * on a mismatch.
 */
public final class BlockRenderFrames {

    /**
     * Starts at 0 and only ever counts up. Stamps are compared only for equality, so wrapping past
     * the int range still works.
     */
    private static int frame;

    private BlockRenderFrames() {
    }

    /** Advances to a new frame, staling per-frame caches. */
    public static void beginFrame() {
        frame++;
    }

    public static int current() {
        return frame;
    }

    /**
     * Reports whether a box offset from the block position is within the camera frustum.
     *
     * <p>Stands as true while no camera is set up, so callers need no special
     * case outside a rendered world.
     */
    public static boolean inView(BlockPos pos, float minX, float minY, float minZ,
                                 float maxX, float maxY, float maxZ) {
        // The box is offset from the block's minimum corner, so (0,0,0)..(1,1,1) is exactly the
        // block.
        Frustum frustum = frustum();
        if (frustum == null) {
            return true;
        }
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        int result = ((FrustumInvoker) frustum).coolcatcanvas$cubeInFrustum(
                x + minX, y + minY, z + minZ, x + maxX, y + maxY, z + maxZ);
        // -2: fully inside, -1: intersecting
        return result == -2 || result == -1;
    }

    @Nullable
    private static Frustum frustum() {
        Minecraft minecraft = Minecraft.getInstance();
        // Before the game renderer exists this yields null, which makes inView report true.
        return minecraft.gameRenderer == null ? null : minecraft.gameRenderer.mainCamera().getCullFrustum();
    }
}
