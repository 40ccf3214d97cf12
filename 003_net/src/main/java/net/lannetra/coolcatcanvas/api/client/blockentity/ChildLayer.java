/*
 * Renders a second block entity, picked by a function of the host, through another BlockRenderer
 * inside the host's pose. Each host layer state owns an unpooled child state, so the child
 * renderer's shared state is never touched. Extraction runs the child renderer's full extraction
 * with the host's camera and tick fraction; submission applies the placement, then the child's
 * submit, within its own push and pop.
 */
package net.lannetra.coolcatcanvas.api.client.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class ChildLayer<T extends BlockEntity, S extends BlockRenderState, C extends BlockEntity, CS extends BlockRenderState>
        implements BlockRenderLayer<T, S, ChildLayer.Child<CS>> {

    private final BlockRenderer<C, CS> renderer;
    private final Function<? super T, @Nullable C> child;
    /**
     * Default placement does nothing, leaving the child at the host's turned origin.
     */
    private Placement<? super S> placement = (state, poseStack) -> {};
    private int detail = 2;

    private ChildLayer(BlockRenderer<C, CS> renderer, Function<? super T, @Nullable C> child) {
        this.renderer = renderer;
        this.child = child;
    }

    public static <T extends BlockEntity, S extends BlockRenderState, C extends BlockEntity, CS extends BlockRenderState>
    ChildLayer<T, S, C, CS> of(BlockRenderer<C, CS> renderer, Function<? super T, @Nullable C> child) {
        return new ChildLayer<>(renderer, child);
    }

    public ChildLayer<T, S, C, CS> place(Placement<? super S> placement) {
        this.placement = placement;
        return this;
    }

    public ChildLayer<T, S, C, CS> upTo(int detail) {
        this.detail = detail;
        return this;
    }

    @Override
    public int detail() {
        return detail;
    }

    @Override
    public Child<CS> newState() {
        // Unpooled so that each host keeps its own child state rather than overwriting one shared
        // by the child renderer.
        return new Child<>(renderer.createUnpooledState());
    }

    @Override
    public void extract(T blockEntity, S state, Child<CS> child, BlockRenderContext context) {
        C shown = this.child.apply(blockEntity);
        // A null result hides the child for this frame and leaves its state as last extracted.
        child.shown = shown != null;

        if (shown != null) {
            renderer.extractRenderState(shown, child.state, context.partialTicks(), context.camera());
        }
    }

    @Override
    public void submit(S state, Child<CS> child, PoseStack poseStack, MultiBufferSource buffers, Camera camera) {
        if (!child.shown) return;

        poseStack.m_85836_();

        // Placement runs after the host's facing turn, so offsets are in the host's rotated frame.
        placement.place(state, poseStack);
        renderer.submit(child.state, poseStack, buffers, camera);

        poseStack.m_85849_();
    }

    public static final class Child<CS> {
        public final CS state;
        public boolean shown;

        Child(CS state) {
            this.state = state;
        }
    }

    @FunctionalInterface
    public interface Placement<S> {
        void place(S state, PoseStack poseStack);
    }
}
