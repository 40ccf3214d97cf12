package net.lannetra.coolcatcanvas.api.client.blockentity;

import java.util.function.Function;

import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_811;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Draws one item on the owner with the game's item renderer, optionally
 * spinning and bobbing.
 */
public final class ItemLayer<T extends class_2586, S extends BlockRenderState>
        implements BlockRenderLayer<T, S, ItemLayer.Shown> {
    private final Function<? super T, class_1799> item;
    private final Quaternionf turn = new Quaternionf();
    private float x = 0.5f;
    private float y = 1.0f;
    private float z = 0.5f;
    private float scale = 0.5f;
    private float spin;
    private float bob;
    private float bobPeriod = 40.0f;
    private class_811 display = class_811.field_4318;
    private boolean fullBright;
    private int detail = Detail.MINIMAL;

    private ItemLayer(Function<? super T, class_1799> item) {
        this.item = item;
    }

    /**
     * @param item what to draw for an owner, or {@link class_1799#field_8037}
     *             (or {@code null}) for nothing
     */
    public static <T extends class_2586, S extends BlockRenderState> ItemLayer<T, S> of(Function<? super T, class_1799> item) {
        return new ItemLayer<>(item);
    }

    /** The item's position in the block's local space. Defaults to the top centre. */
    public ItemLayer<T, S> at(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;

        return this;
    }

    /** The item's uniform scale. Defaults to {@code 0.5}. */
    public ItemLayer<T, S> scale(float scale) {
        this.scale = scale;
        return this;
    }

    /** Turn about the vertical axis at {@code degreesPerTick} degrees per game tick. */
    public ItemLayer<T, S> spin(float degreesPerTick) {
        this.spin = degreesPerTick;

        return this;
    }

    /** Rise and fall {@code height} blocks over the default 40-tick cycle. */
    public ItemLayer<T, S> bob(float height) {
        return bob(height, 40.0f);
    }

    /** Rise and fall {@code height} blocks over {@code periodTicks} game ticks (at least one). */
    public ItemLayer<T, S> bob(float height, float periodTicks) {
        this.bob = height;
        this.bobPeriod = Math.max(1.0f, periodTicks);

        return this;
    }

    /** The display context handed to the item renderer. Defaults to {@link class_811#field_4318}. */
    public ItemLayer<T, S> display(class_811 display) {
        this.display = display;
        return this;
    }

    /** Draw at full brightness instead of the block's light. */
    public ItemLayer<T, S> fullBright() {
        this.fullBright = true;
        return this;
    }

    /** The coarsest {@link Detail} under which the item is drawn. Defaults to {@link Detail#MINIMAL}. */
    public ItemLayer<T, S> upTo(int detail) {
        this.detail = detail;
        return this;
    }

    @Override
    public int detail() {
        return this.detail;
    }

    public static final class Shown {
        public class_1799 item = class_1799.field_8037;
        @Nullable
        public class_1937 level;
        public int seed;
        public float angle;
        public float lift;
    }

    @Override
    public Shown newState() {
        return new Shown();
    }

    @Override
    public void extract(T blockEntity, S state, Shown shown, BlockRenderContext context) {
        class_1799 stack = this.item.apply(blockEntity);

        shown.item = stack == null ? class_1799.field_8037 : stack;
        shown.level = context.level();

        shown.seed = (int) state.blockPos.method_10063();

        // Spin and bob both read the state's game-time clock.
        shown.angle = this.spin == 0.0F ? 0.0F : (float) (state.time * this.spin % 360.0D) * 0.017453292F;
        shown.lift = this.bob == 0.0F ? 0.0F : class_3532.method_15374(state.time(this.bobPeriod) / this.bobPeriod * 6.2831855F) * this.bob;
    }

    @Override
    public void submit(S state, Shown shown, class_4587 poseStack, class_4597 buffers, class_4184 camera) {
        if (shown.item.method_7960()) {
            return;
        }

        poseStack.method_22903();

        poseStack.method_46416(this.x, this.y + shown.lift, this.z);

        if (shown.angle != 0.0F) {
            poseStack.method_22907(this.turn.rotationY(shown.angle));
        }

        poseStack.method_22905(this.scale, this.scale, this.scale);

        class_310.method_1551().method_1480().method_23178(shown.item, this.display,
                this.fullBright ? 15728880 : state.lightCoords,
                class_4608.field_21444, poseStack, buffers, shown.level, shown.seed);

        poseStack.method_22909();
    }
}
