package net.lannetra.coolcatcanvas.api.client.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Quaternionf;

/**
 * Renders one item stack taken from the block entity.
 *
 * <p>The pose: {@link #at(float, float, float)} in block space, {@link #spin} and {@link #bob} off the extracted
 * time, {@link #display}, {@link #scale}, and {@link #fullBright} for full light.
 */
public final class ItemLayer<T extends BlockEntity, S extends BlockRenderState>
        implements BlockRenderLayer<T, S, ItemLayer.Shown> {

    private final Function<? super T, ItemStack> item;

    /**
     * Shared by every state of this layer and overwritten by rotationY on each submit.
     */
    private final Quaternionf turn = new Quaternionf(); // reused for the spin rotation
    private float x = 0.5F, y = 1.0F, z = 0.5F;
    private float scale = 0.5F;
    private float spin;
    private float bob;
    private float bobPeriod = 40;
    private ItemDisplayContext display = ItemDisplayContext.GROUND;
    private boolean fullBright;
    private int detail = 2;

    private ItemLayer(Function<? super T, ItemStack> item) {
        this.item = item;
    }

    /** The stack to show; a null stack shows nothing. */
    public static <T extends BlockEntity, S extends BlockRenderState> ItemLayer<T, S> of(
            Function<? super T, ItemStack> item) {
        return new ItemLayer<>(item);
    }

    /** The translation in block space: (0.5, 1, 0.5) stands it on the top face. */
    public ItemLayer<T, S> at(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /** The block-scale factor (default 0.5). */
    public ItemLayer<T, S> scale(float scale) {
        this.scale = scale;
        return this;
    }

    /** The spin rate in degrees per game tick. Zero stills it. */
    public ItemLayer<T, S> spin(float degreesPerTick) {
        this.spin = degreesPerTick;
        return this;
    }

    /** The hover height (default off), with a 40-tick sine cycle on the extracted time. */
    public ItemLayer<T, S> bob(float height) {
        return bob(height, 40);
    }

    public ItemLayer<T, S> bob(float height, float periodTicks) {
        this.bob = height;
        // The period is at least one tick, because it divides the bob phase.
        this.bobPeriod = Math.max(1, periodTicks);
        return this;
    }

    /** The display context orienting the model (default GROUND). */
    public ItemLayer<T, S> display(ItemDisplayContext display) {
        this.display = display;
        return this;
    }

    /** Draw at full light instead of the block's light. */
    public ItemLayer<T, S> fullBright() {
        this.fullBright = true;
        return this;
    }

    /** The highest detail level this layer still draws at (default 2). */
    public ItemLayer<T, S> upTo(int detail) {
        this.detail = detail;
        return this;
    }

    @Override
    public int detail() {
        return detail;
    }

    /** The shown item with its spin angle and bob height, resolved at extraction. */
    public static final class Shown {
        public final ItemStackRenderState item = new ItemStackRenderState();
        public float angle;
        public float lift;
    }

    @Override
    public Shown newState() {
        return new Shown();
    }

    @Override
    public void extract(T blockEntity, S state, Shown shown, BlockRenderContext context) {
        ItemStack stack = item.apply(blockEntity);
        // A null stack becomes EMPTY, which the isEmpty check in submit skips. The seed is the low
        // 32 bits of the packed position, so it stays fixed per block.
        context.items().updateForTopItem(shown.item, stack == null ? ItemStack.EMPTY : stack, display,
                context.level(), null, (int) state.blockPos.asLong());
        // The modulo runs in double before the float cast, which keeps precision at large game
        // times. Example: time 1000.5 with spin 4 gives 4002 % 360 = 42°, then converted to
        // radians.
        shown.angle = spin == 0 ? 0 : (float) (state.time * spin % 360.0) * ((float) Math.PI / 180F);
        // The lift swings between -bob and +bob once per bobPeriod ticks.
        shown.lift = bob == 0 ? 0 : Mth.sin(state.time(bobPeriod) / bobPeriod * (float) (Math.PI * 2)) * bob;
    }

    @Override
    public void submit(S state, Shown shown, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (shown.item.isEmpty()) return;
        pose.pushPose();
        // Translate, then spin about the new origin, then scale. Scaling last leaves the anchor
        // position unscaled.
        pose.translate(x, y + shown.lift, z);
        // Rotation is skipped when the angle is zero.
        if (shown.angle != 0) pose.rotateAround(turn.rotationY(shown.angle), 0, 0, 0);
        pose.scale(scale, scale, scale);
        shown.item.submit(pose, collector, fullBright ? 0xF000F0 : state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();
    }
}
