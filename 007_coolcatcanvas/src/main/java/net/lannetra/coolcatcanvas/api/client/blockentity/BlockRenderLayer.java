package net.lannetra.coolcatcanvas.api.client.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * One independent rendering phase of a {@link BlockRenderer block renderer}.
 *
 * @param <T> the block entity
 * @param <S> the base state, giving layers its position and clock
 * @param <L> this layer's extracted state
 */
public interface BlockRenderLayer<T extends BlockEntity, S extends BlockRenderState, L> {
    /**
     * Creates this layer's state.
     *
     * @return a fresh state with no snapshots yet
     */
    L newState();

    /**
     * Fills this layer's state from the world.
     *
     * @param blockEntity the block being extracted
     * @param state       the shared base state, for its position and clock
     * @param layer       this layer's state to fill
     * @param context     the frame state shared across layers
     */
    void extract(T blockEntity, S state, L layer, BlockRenderContext context);

    /**
     * Submits this layer's geometry, in the block entity's space with the facing turned onto the pose.
     *
     * @param state  the shared base state, for its position and clock
     * @param layer  this layer's extracted state
     * @param pose   the pose stack carrying the block's placement
     * @param buffer the buffer source holding the frame's vertex consumers
     * @param camera the camera, for rotating toward it
     */
    void submit(S state, L layer, PoseStack pose, MultiBufferSource buffer, Camera camera);

    /**
     * Gives the coarsest detail level at which this layer still extracts and submits, by default {@code 2}.
     *
     * @return the last level to extract at; coarser levels skip the layer
     */
    default int detail() {
        // detail() is tested separately at extract and at submit, so it should return a constant.
        // A layer counts while the state's detail is at or below this value.
        return Detail.MINIMAL;
    }
}
