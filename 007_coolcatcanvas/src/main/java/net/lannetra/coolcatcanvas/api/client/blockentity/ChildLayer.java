package net.lannetra.coolcatcanvas.api.client.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * A layer that draws another renderer's block within the host's pose.
 * <p>
 * The child renderer draws exactly as alone: it extracts a state of its own, its facing placing
 * it within whatever pose the host left it on. A {@link Placement} moves it within the host's pose
 * before it submits.
 * <p>
 * The child block entity is resolved from the host on each extraction; when there is none, the
 * child is not drawn.
 *
 * @param <T>  the host block entity
 * @param <S>  the host render state
 * @param <C>  the child block entity
 * @param <CS> the child render state
 */
public final class ChildLayer<T extends BlockEntity, S extends BlockRenderState, C extends BlockEntity, CS extends BlockRenderState> implements BlockRenderLayer<T, S, ChildLayer.Child<CS>> {
    /**
     * Places the child within the host's pose.
     *
     * @param <S> the host's render state
     */
    @FunctionalInterface
    public interface Placement<S> {
        /**
         * Places the child within the host's pose.
         *
         * @param state the host render state
         * @param pose  the pose holding the host, already pushed for the child
         */
        void place(S state, PoseStack pose);
    }

    /**
     * A child's extracted state.
     *
     * @param <CS> the child's render state
     */
    public static final class Child<CS> {
        /**
         * The child's render state, refilled each extraction.
         */
        public final CS state;
        /**
         * Whether the child has a block to draw.
         */
        public boolean shown;

        Child(CS state) {
            this.state = state;
        }
    }

    private final BlockRenderer<C, CS> renderer;
    private final Function<? super T, @Nullable C> child;
    /**
     * The default placement leaves the pose untouched.
     */
    private Placement<? super S> placement = (state, pose) -> {
    };
    private int detail = Detail.MINIMAL;

    private ChildLayer(BlockRenderer<C, CS> renderer, Function<? super T, @Nullable C> child) {
        this.renderer = renderer;
        this.child = child;
    }

    /**
     * Makes a layer drawing the host's child block with the given renderer.
     *
     * @param renderer the child's renderer
     * @param child    resolves the child block entity, or {@code null} when the host holds none
     * @param <T>      the host block entity
     * @param <S>      the host render state
     * @param <C>      the child block entity
     * @param <CS>     the child render state
     * @return the layer, before placement and level of detail
     */
    public static <T extends BlockEntity, S extends BlockRenderState, C extends BlockEntity, CS extends BlockRenderState> ChildLayer<T, S, C, CS> of(BlockRenderer<C, CS> renderer, Function<? super T, @Nullable C> child) {
        return new ChildLayer<>(renderer, child);
    }

    /**
     * Poses the child within the host's pose.
     * <p>
     * By default the child draws unmoved, in the host's pose as it is.
     *
     * @param placement the child's pose
     * @return this layer, for chaining
     */
    public ChildLayer<T, S, C, CS> place(Placement<? super S> placement) {
        this.placement = placement;
        return this;
    }

    /**
     * Sets the coarsest detail level at which the child is still extracted and drawn; coarser levels
     * skip it.
     * <p>
     * By default {@code 2}.
     *
     * @param detail the coarsest level the child draws at
     * @return this layer, for chaining
     */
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
        // Each layer state owns an unpooled child state. The child renderer's shared pooled state
        // could be refilled by another block before the host submits.
        return new Child<>(renderer.createUnpooledState());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void extract(T blockEntity, S state, Child<CS> layer, BlockRenderContext context) {
        C shown = child.apply(blockEntity);
        // Set on every extraction, so a child state left over from an earlier frame is not drawn
        // once the host holds no child.
        layer.shown = shown != null;
        // The child uses the host frame's camera and partial tick. Distance, detail, light and
        // facing are still computed from the child's own block.
        if (shown != null) renderer.extractRenderState(shown, layer.state, context.partialTicks(), context.camera());
    }

    @Override
    public void submit(S state, Child<CS> layer, PoseStack pose, MultiBufferSource buffer, Camera camera) {
        if (!layer.shown) return;
        // The push confines the placement to the child, leaving the host's pose intact for later
        // layers. The child's submit then pushes and turns its own pose on top.
        pose.pushPose();
        placement.place(state, pose);
        renderer.submit(layer.state, pose, buffer, camera);
        pose.popPose();
    }
}
