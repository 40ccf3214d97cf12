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
 * A block-entity item rendered at a fixed, per-layer offset from its block. One item is one
 * layer. Read the stack from the block entity; the layer spins and bobs it if asked.
 */
public final class ItemLayer<T extends BlockEntity, S extends BlockRenderState>
        implements BlockRenderLayer<T, S, ItemLayer.Shown> {

    private final Function<? super T, ItemStack> item;
    /**
     * Reused for every submit, so spinning needs no new quaternion per frame; rotationY overwrites
     * it each time.
     */
    private final Quaternionf turn = new Quaternionf();

    private float x = 0.5f;
    private float y = 1f;
    private float z = 0.5f;
    private float scale = 0.5f;
    private float spin;
    private float bob;
    private float bobPeriod = 40f;
    private ItemDisplayContext display = ItemDisplayContext.GROUND;
    private boolean fullBright;
    private int detail = 2;

    private ItemLayer(Function<? super T, ItemStack> item) {
        this.item = item;
    }

    public static <T extends BlockEntity, S extends BlockRenderState> ItemLayer<T, S> of(
            Function<? super T, ItemStack> item) {
        return new ItemLayer<>(item);
    }

    public ItemLayer<T, S> at(float x, float y, float z) { this.x = x; this.y = y; this.z = z; return this; }

    public ItemLayer<T, S> scale(float scale) { this.scale = scale; return this; }

    /** Spin about the vertical axis, or 0 to sit still. */
    public ItemLayer<T, S> spin(float degreesPerTick) { this.spin = degreesPerTick; return this; }

    /** Bob up and down by {@code height} blocks over a 40 tick period. */
    public ItemLayer<T, S> bob(float height) { return bob(height, 40f); }

    public ItemLayer<T, S> bob(float height, float periodTicks) {
        this.bob = height;
        // Keeps the period at least one tick, so the division in extract never divides by zero or
        // a tiny period; bob(0.1f, 0) runs on a one-tick period.
        this.bobPeriod = Math.max(1, periodTicks);
        return this;
    }

    public ItemLayer<T, S> display(ItemDisplayContext display) { this.display = display; return this; }

    public ItemLayer<T, S> fullBright() { this.fullBright = true; return this; }

    /** The detail level this layer reports. Default 2. */
    public ItemLayer<T, S> upTo(int detail) { this.detail = detail; return this; }

    @Override public int detail() { return detail; }

    @Override public Shown newState() { return new Shown(); }

    @Override
    public void extract(T blockEntity, S state, Shown shown, BlockRenderContext context) {
        ItemStack stack = item.apply(blockEntity);
        // A null stack is stored as EMPTY, so submit's isEmpty check skips it and the renderer
        // never sees null.
        shown.item = stack == null ? ItemStack.EMPTY : stack;
        shown.level = context.level();
        // Seed the item's render by block position, so it stays the same from frame to frame.
        shown.seed = (int) state.blockPos.asLong();
        // The remainder is taken before the float cast, so the angle stays within one turn as time
        // grows. At time 100 and spin 4: 400 % 360 = 40 degrees, about 0.698 radians.
        shown.angle = spin == 0f ? 0f : (float) ((state.time * spin) % 360.0) * Mth.DEG_TO_RAD;
        // Lift swings between -bob and +bob blocks over one period.
        shown.lift = bob == 0f ? 0f : Mth.sin(state.time(bobPeriod) / bobPeriod * Mth.TWO_PI) * bob;
    }

    @Override
    public void submit(S state, Shown shown, PoseStack poseStack, MultiBufferSource buffers, Camera camera) {
        // An empty stack returns before pushPose, so the pose stack is left untouched.
        if (shown.item.isEmpty()) return;

        poseStack.pushPose();
        // The item is moved first, then turned, then scaled. So it spins about its own offset
        // point, and the lift stays in block units whatever the scale.
        poseStack.translate(x, y + shown.lift, z);
        if (shown.angle != 0f) poseStack.mulPose(turn.rotationY(shown.angle));
        poseStack.scale(scale, scale, scale);

        Minecraft.getInstance().getItemRenderer().renderStatic(
                shown.item, display,
                fullBright ? LightTexture.FULL_BRIGHT : state.lightCoords,
                OverlayTexture.NO_OVERLAY,
                poseStack, buffers, shown.level, shown.seed);

        poseStack.popPose();
    }

    /** One frame's item, spin and lift. */
    public static final class Shown {
        public ItemStack item = ItemStack.EMPTY;
        @Nullable public Level level;
        public int seed;
        public float angle;
        public float lift;
    }
}
