package net.lannetra.coolcatcanvas.internal.client.blockentity;

import net.lannetra.coolcatcanvas.internal.mixin.client.render.FrustumInvoker;
import net.lannetra.coolcatcanvas.internal.mixin.client.render.LevelRendererAccessor;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_4604;

import org.jetbrains.annotations.Nullable;

/**
 * Frame counter and frustum visibility checks for block renders.
 */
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
     * Whether a cube (block-local bounds, offset to world from {@code pos}) is inside the current
     * culling frustum. True when there is no frustum.
     */
    public static boolean inView(class_2338 pos, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        var frustum = frustum();
        if (frustum == null) return true;

        // Bounds are block-local, so they are shifted by the block's integer coordinates. Pos (10,
        // 64, -3) with bounds 0..1 tests the cube 10..11, 64..65, -3..-2.
        int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
        return ((FrustumInvoker) frustum)
                .coolcatcanvas$cubeInFrustum(x + minX, y + minY, z + minZ, x + maxX, y + maxY, z + maxZ);
    }

    @Nullable
    private static class_4604 frustum() {
        var levelRenderer = (LevelRendererAccessor) class_310.method_1551().field_1769;
        // No level renderer means no frustum, which inView treats as visible.
        if (levelRenderer == null) return null;

        // A captured frustum, when set, takes precedence over the culling frustum.
        var captured = levelRenderer.coolcatcanvas$capturedFrustum();
        return captured != null ? captured : levelRenderer.coolcatcanvas$cullingFrustum();
    }
}
