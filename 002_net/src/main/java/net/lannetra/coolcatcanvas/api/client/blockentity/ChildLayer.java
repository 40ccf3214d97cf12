package net.lannetra.coolcatcanvas.api.client.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Renders a second block entity, found through a function, with its own renderer inside this one's pass,
 * placed wherever a {@link Placement} puts it.
 */
public final class ChildLayer<T extends BlockEntity, S extends BlockRenderState,
        C extends BlockEntity, CS extends BlockRenderState>
        implements BlockRenderLayer<T, S, ChildLayer.Child<CS>> {

    private final BlockRenderer<C, CS> renderer;
    /**
     * The function may return null. The layer then hides for that extraction.
     */
    private final Function<? super T, @Nullable C> child;
    /**
     * The default placement leaves the child at the parent's origin, inside the parent's facing
     * rotation.
     */
    private Placement<? super S> placement = (state, pose) -> {
    };
    private int detail = 2;

    private ChildLayer(BlockRenderer<C, CS> renderer, Function<? super T, @Nullable C> child) {
        this.renderer = renderer;
        this.child = child;
    }

    /** The child's renderer and the function finding this block entity's child (null when absent). */
    public static <T extends BlockEntity, S extends BlockRenderState, C extends BlockEntity, CS extends BlockRenderState>
    ChildLayer<T, S, C, CS> of(BlockRenderer<C, CS> renderer, Function<? super T, @Nullable C> child) {
        return new ChildLayer<>(renderer, child);
    }

    /** Positions the child within the parent's pose before the child renderer draws. */
    public ChildLayer<T, S, C, CS> place(Placement<? super S> placement) {
        this.placement = placement;
        return this;
    }

    /** The highest detail level this layer still draws at (default 2). */
    public ChildLayer<T, S, C, CS> upTo(int detail) {
        this.detail = detail;
        return this;
    }

    @Override
    public int detail() {
        return detail;
    }

    /** Moves the pose to where the child is drawn. */
    @FunctionalInterface
    public interface Placement<S> {
        void place(S state, PoseStack pose);
    }

    @Override
    public Child<CS> newState() {
        // Each parent state owns one child state outside any pool, and it is reused every frame.
        return new Child<>(renderer.createUnpooledState());
    }

    @Override
    public void extract(T blockEntity, S state, Child<CS> slot, BlockRenderContext context) {
        C target = child.apply(blockEntity);
        // Rewritten on every extraction because the slot is reused.
        slot.shown = target != null;
        if (target == null) return;
        // Runs the child renderer's full extraction, so the child gets its own distance, detail,
        // facing and onFrame. The child gets no crumbling overlay.
        renderer.extractRenderState(target, slot.state, context.partialTicks(), context.camera(), null);
    }

    @Override
    public void submit(S state, Child<CS> slot, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!slot.shown) return;
        // Push and pop keep the placement from leaking into later layers. The child's own facing
        // rotation is applied after the placement.
        pose.pushPose();
        placement.place(state, pose);
        renderer.submit(slot.state, pose, collector, camera);
        pose.popPose();
    }

    public static final class Child<CS> {
        public final CS state;
        public boolean shown;

        Child(CS state) {
            this.state = state;
        }
    }
}
