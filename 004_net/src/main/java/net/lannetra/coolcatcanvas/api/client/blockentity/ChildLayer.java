package net.lannetra.coolcatcanvas.api.client.blockentity;

import java.util.function.Function;

import net.minecraft.class_2586;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.jetbrains.annotations.Nullable;

/**
 * Draws another block entity with its own {@link BlockRenderer} at a point in
 * the owner's frame.
 *
 * <p>Each layer state holds its own {@link BlockRenderer#createUnpooledState()
 * unpooled} child state, so children drawn for different owners never share
 * one.</p>
 */
public final class ChildLayer<T extends class_2586, S extends BlockRenderState,
        C extends class_2586, CS extends BlockRenderState> implements BlockRenderLayer<T, S, ChildLayer.Child<CS>> {
    private final BlockRenderer<C, CS> renderer;
    private final Function<? super T, @Nullable C> child;
    /**
     * The default placement leaves the child at the owner's block origin, inside the owner's
     * facing turn.
     */
    private Placement<? super S> placement = (state, poseStack) -> {};
    private int detail = Detail.MINIMAL;

    private ChildLayer(BlockRenderer<C, CS> renderer, Function<? super T, @Nullable C> child) {
        this.renderer = renderer;
        this.child = child;
    }

    /**
     * @param child the block entity to draw for an owner, or {@code null} to
     *              draw nothing
     */
    public static <T extends class_2586, S extends BlockRenderState, C extends class_2586, CS extends BlockRenderState>
    ChildLayer<T, S, C, CS> of(BlockRenderer<C, CS> renderer, Function<? super T, @Nullable C> child) {
        return new ChildLayer<>(renderer, child);
    }

    /**
     * Moves the pose stack from the owner's frame into the child's before it is
     * drawn. Defaults to no movement.
     */
    public ChildLayer<T, S, C, CS> place(Placement<? super S> placement) {
        this.placement = placement;
        return this;
    }

    /**
     * The coarsest {@link Detail} under which the child is drawn.
     * <p>The child's own bands still apply inside this: this governs whether the
     * owner draws the child at all, its bands how the child draws when it does.</p>
     */
    public ChildLayer<T, S, C, CS> upTo(int detail) {
        this.detail = detail;
        return this;
    }

    @Override
    public int detail() {
        return this.detail;
    }

    /**
     * @param <CS> the child renderer's own state
     */
    public static final class Child<CS> {
        public final CS state;
        /** Whether the child is drawn at all this frame — {@link #submit} does nothing otherwise. */
        public boolean shown;

        Child(CS state) {
            this.state = state;
        }
    }

    @Override
    public Child<CS> newState() {
        return new Child<>(this.renderer.createUnpooledState());
    }

    @Override
    public void extract(T blockEntity, S state, Child<CS> child, BlockRenderContext context) {
        C shown = this.child.apply(blockEntity);

        // When no child is returned, the previous child state is left untouched. Only shown keeps
        // it from being drawn.
        child.shown = shown != null;
        if (shown != null) {
            // Goes through the child renderer's own extract, so its onFrame, reach and bands
            // apply. Distance is measured from the child block entity's own position, not from
            // where placement puts it.
            this.renderer.extractRenderState(shown, child.state, context.partialTicks(), context.camera());
        }
    }

    @Override
    public void submit(S state, Child<CS> child, class_4587 poseStack, class_4597 buffers, class_4184 camera) {
        if (!child.shown) {
            return;
        }

        // Pushed so the placement transform does not leak into later layers. The child's submit
        // balances its own push.
        poseStack.method_22903();

        this.placement.place(state, poseStack);
        // The child renderer's own facing turn applies on top of the owner's turn and the
        // placement.
        this.renderer.submit(child.state, poseStack, buffers, camera);

        poseStack.method_22909();
    }

    /** Moves the pose stack from the owner's frame into the child's. */
    @FunctionalInterface
    public interface Placement<S> {
        void place(S state, class_4587 poseStack);
    }
}
