// Stand-in for the game's BlockEntityRenderDispatcher (net.minecraft.client.renderer.blockentity): finds each block
// entity's renderer and has it draw at the block's place relative to the camera.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
    private final Supplier<BlockEntityRendererProvider.Context> context;
    public Camera camera;

    public BlockEntityRenderDispatcher(Supplier<BlockEntityRendererProvider.Context> context) {
        this.context = context;
    }

    /** The renderer for the block entity's type, made from its registered provider on first asking. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> @Nullable BlockEntityRenderer<E> getRenderer(E blockEntity) {
        BlockEntityType<?> type = blockEntity.getType();
        // The game makes all renderers at once on resource reload; here each is made on first use.
        return (BlockEntityRenderer<E>) renderers.computeIfAbsent(type, key -> {
            BlockEntityRendererProvider<?> provider = BlockEntityRenderers.provider(key);
            return provider == null ? null : provider.create(context.get());
        });
    }

    public void prepare(Camera camera) {
        this.camera = camera;
    }

    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null || blockEntity.getLevel() == null) return;
        Vec3 cameraPos = this.camera.getPosition();
        if (!renderer.shouldRender(blockEntity, cameraPos)) return;
        BlockPos pos = blockEntity.getBlockPos();
        poseStack.pushPose();
        poseStack.translate(pos.getX() - cameraPos.x, pos.getY() - cameraPos.y, pos.getZ() - cameraPos.z);
        // The game turns a throw here into a crash report; here it passes straight out.
        renderer.render(blockEntity, partialTick, poseStack, buffers, LevelRenderer.getLightColor(blockEntity.getLevel(), pos),
            OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
