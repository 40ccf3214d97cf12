/*
 * Keeps a global frame counter and tests whether a block-relative box lies inside the current view
 * frustum. Callers bump the counter with beginFrame and compare current() against a stored value,
 * while inView works independently of the counter.
 */
package net.lannetra.coolcatcanvas.internal.client.blockentity;

import net.lannetra.coolcatcanvas.internal.mixin.client.render.FrustumInvoker;
import net.lannetra.coolcatcanvas.internal.mixin.client.render.LevelRendererAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public final class BlockRenderFrames {
    private static int frame;

    private BlockRenderFrames() {
    }

    public static void beginFrame() {
        frame++;
    }

    public static int current() {
        return frame;
    }

    /**
     * Box bounds are offsets from the block's corner, e.g. pos (10, 64, -3) with a 0..1 box tests
     * the world box 10..11, 64..65, -3..-2.
     */
    public static boolean inView(BlockPos pos, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        Frustum frustum = frustum();
        // With no frustum available the box is reported visible rather than culled.
        if (frustum == null) {
            return true;
        }

        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        return ((FrustumInvoker) frustum).coolcatcanvas$cubeInFrustum(
                x + minX,
                y + minY,
                z + minZ,
                x + maxX,
                y + maxY,
                z + maxZ
        );
    }

    @Nullable
    private static Frustum frustum() {
        LevelRendererAccessor renderer = (LevelRendererAccessor) Minecraft.getInstance().levelRenderer;
        if (renderer == null) {
            return null;
        }

        Frustum captured = renderer.coolcatcanvas$capturedFrustum();
        // A captured frustum, when set, takes precedence over the renderer's culling frustum, and
        // either may be null.
        return captured != null ? captured : renderer.coolcatcanvas$cullingFrustum();
    }
}
