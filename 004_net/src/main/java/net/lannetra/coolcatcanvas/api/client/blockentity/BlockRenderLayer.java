package net.lannetra.coolcatcanvas.api.client.blockentity;

import net.minecraft.class_2586;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

/**
 * One part of a {@link BlockRenderer}'s body, drawn after that renderer's own
 * {@code render}.
 *
 * <p>{@link #extract} reads the block entity and writes whatever it needs into
 * its own slot of the owner's state. {@link #submit} draws from that slot
 * alone.</p>
 *
 * <p>One layer instance serves every entity the renderer draws. Everything that
 * varies from entity to entity belongs in {@code L}, created by
 * {@link #newState} — do not cache extracted data on the layer itself.</p>
 *
 * @param <T> the block entity this layer draws
 * @param <S> the renderer's render state
 * @param <L> this layer's own mutable frame data
 */
public interface BlockRenderLayer<T extends class_2586, S extends BlockRenderState, L> {
    /** A fresh layer state, one per render state. */
    L newState();

    /**
     * Copy whatever this layer needs out of the block entity, the renderer's
     * shared {@link BlockRenderState} and the world into the layer state.
     */
    void extract(T blockEntity, S state, L layerState, BlockRenderContext context);

    /** Draw from the owner's state and this layer's own. */
    void submit(S state, L layerState, class_4587 poseStack, class_4597 buffers, class_4184 camera);

    /**
     * The coarsest {@link Detail} under which this layer still extracts and
     * draws.
     */
    default int detail() {
        // MINIMAL keeps a layer through every declared band. It is skipped only past the last band
        // when that band is MINIMAL, or at any level above 2. With no bands declared, every frame
        // is FULL and the layer always draws.
        return Detail.MINIMAL;
    }
}
