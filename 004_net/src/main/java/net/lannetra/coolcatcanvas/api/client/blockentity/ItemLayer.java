package net.lannetra.coolcatcanvas.api.client.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Draws one item on the owner with the game's item renderer, optionally
 * spinning and bobbing.
 */
public final class ItemLayer<T extends BlockEntity, S extends BlockRenderState>
        implements BlockRenderLayer<T, S, ItemLayer.Shown> {
    private final Function<? super T, ItemStack> item;
    /**
     * One quaternion is reused for every entity. rotationY overwrites it on each draw, so no
     * rotation carries over between entities.
     */
    private final Quaternionf turn = new Quaternionf();
    private float x = 0.5f;
    private float y = 1.0f;
    private float z = 0.5f;
    private float scale = 0.5f;
    private float spin;
    private float bob;
    private float bobPeriod = 40.0f;
    private ItemDisplayContext display = ItemDisplayContext.GROUND;
    private boolean fullBright;
    private int detail = Detail.MINIMAL;

    private ItemLayer(Function<? super T, ItemStack> item) {
        this.item = item;
    }

    /**
     * @param item what to draw for an owner, or {@link ItemStack#EMPTY}
     *             (or {@code null}) for nothing
     */
    public static <T extends BlockEntity, S extends BlockRenderState> ItemLayer<T, S> of(Function<? super T, ItemStack> item) {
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
        // The floor keeps the bob phase from dividing by zero or by a near-zero period.
        this.bobPeriod = Math.max(1.0f, periodTicks);

        return this;
    }

    /** The display context handed to the item renderer. Defaults to {@link ItemDisplayContext#GROUND}. */
    public ItemLayer<T, S> display(ItemDisplayContext display) {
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
        public ItemStack item = ItemStack.EMPTY;
        @Nullable
        public Level level;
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
        ItemStack stack = this.item.apply(blockEntity);

        // A null stack is treated as empty, so submit's isEmpty check covers both cases.
        shown.item = stack == null ? ItemStack.EMPTY : stack;
        shown.level = context.level();

        // Truncated to the low 32 bits of the packed position. The seed is stable per block, so
        // the item renderer gets the same seed every frame.
        shown.seed = (int) state.blockPos.asLong();

        // Spin and bob both read the state's game-time clock.
        shown.angle = this.spin == 0.0F ? 0.0F : (float) (state.time * this.spin % 360.0D) * Mth.DEG_TO_RAD;
        // As with the angle above, a zero value skips the maths. Example: bob 0.1, period 40 and
        // time 10 give a phase of π/2 and a lift of 0.1. Time 30 gives -0.1.
        shown.lift = this.bob == 0.0F ? 0.0F : Mth.sin(state.time(this.bobPeriod) / this.bobPeriod * Mth.TWO_PI) * this.bob;
    }

    @Override
    public void submit(S state, Shown shown, PoseStack poseStack, MultiBufferSource buffers, Camera camera) {
        // Checked before the push, so an empty item leaves the stack untouched.
        if (shown.item.isEmpty()) {
            return;
        }

        poseStack.pushPose();

        // Translating before the turn and the scale spins the item about its own vertical axis and
        // keeps the position unscaled.
        poseStack.translate(this.x, this.y + shown.lift, this.z);

        if (shown.angle != 0.0F) {
            poseStack.mulPose(this.turn.rotationY(shown.angle));
        }

        poseStack.scale(this.scale, this.scale, this.scale);

        // Full-bright swaps only the light. The overlay is always none here.
        Minecraft.getInstance().getItemRenderer().renderStatic(shown.item, this.display,
                this.fullBright ? LightTexture.FULL_BRIGHT : state.lightCoords,
                OverlayTexture.NO_OVERLAY, poseStack, buffers, shown.level, shown.seed);

        poseStack.popPose();
    }
}
