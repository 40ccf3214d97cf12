package net.lannetra.coolcatcanvas.api.client.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A functional unit of a block-entity renderer: its own data for both phases, one {@link #extract}, one
 * {@link #submit}, optionally its own {@link #detail}.
 *
 * @param <T> the block-entity type
 * @param <S> this family's render state
 * @param <L> this layer's own data
 */
public interface BlockRenderLayer<T extends BlockEntity, S extends BlockRenderState, L> {

    /**
     * Create this layer's empty state.
     */
    L newState();

    /**
     * Copy the block-entity state the layer needs into the render state.
     * <p>
     * Early exit and skip when the block has nothing to show:
     * <pre>{@code
     * if(!blockEntity.isActive()) {
     *  renderState.skip();
     *  return;
     * }
     * }</pre>
     */
    void extract(T blockEntity, S renderState, L layerState, BlockRenderContext context);

    /**
     * Queue this layer's primitives and model parts.
     */
    void submit(S state, L layerState, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera);

    /**
     * The detail level of this layer. Default {@code 2}.
     */
    default int detail() {
        // A layer that does not override this reports 2. BlockRenderState.detailed(n) holds when
        // the resolved level is n or lower, so resolved level 1 passes detailed(2) and level 3
        // does not.
        return 2;
    }
}
