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

    public static boolean inView(BlockPos pos, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        Frustum frustum = frustum();
        if (frustum == null) {
            return true;
        }

        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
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
        LevelRendererAccessor renderer = (LevelRendererAccessor) Minecraft.m_91087_().f_91060_;
        if (renderer == null) {
            return null;
        }

        Frustum captured = renderer.coolcatcanvas$capturedFrustum();
        return captured != null ? captured : renderer.coolcatcanvas$cullingFrustum();
    }
}
