/*
 * Draws an item stack chosen from the block entity, with a fixed offset, scale and optional spin
 * and bobbing. Extraction works out the stack, level, seed, spin angle and lift into a per-layer
 * Shown state; submission turns these into a translate, rotate and scale, then hands the stack to
 * the game's item renderer. Builder methods configure the layer before it is added to a
 * BlockRenderer.
 */
package net.lannetra.coolcatcanvas.api.client.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

public final class ItemLayer<T extends BlockEntity, S extends BlockRenderState> implements BlockRenderLayer<T, S, ItemLayer.Shown> {
    private final Function<? super T, ItemStack> item;
    /**
     * Reused for every submit; rotationY overwrites it each time.
     */
    private final Quaternionf turn = new Quaternionf();
    private float x = 0.5F;
    private float y = 1F;
    private float z = 0.5F;
    private float scale = 0.5F;
    private float spin;
    private float bob;
    private float bobPeriod = 40F;
    private ItemDisplayContext display = ItemDisplayContext.GROUND;
    private boolean fullBright;
    private int detail = 2;

    private ItemLayer(Function<? super T, ItemStack> item) {
        this.item = item;
    }

    public static <T extends BlockEntity, S extends BlockRenderState> ItemLayer<T, S> of(Function<? super T, ItemStack> item) {
        return new ItemLayer<>(item);
    }

    public ItemLayer<T, S> at(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public ItemLayer<T, S> scale(float scale) {
        this.scale = scale;
        return this;
    }

    public ItemLayer<T, S> spin(float degreesPerTick) {
        this.spin = degreesPerTick;
        return this;
    }

    public ItemLayer<T, S> bob(float height) {
        return bob(height, 40F);
    }

    public ItemLayer<T, S> bob(float height, float periodTicks) {
        this.bob = height;
        // Period is clamped to at least one tick so the division in extract never uses zero.
        this.bobPeriod = Math.max(1F, periodTicks);
        return this;
    }

    public ItemLayer<T, S> display(ItemDisplayContext display) {
        this.display = display;
        return this;
    }

    public ItemLayer<T, S> fullBright() {
        this.fullBright = true;
        return this;
    }

    public ItemLayer<T, S> upTo(int detail) {
        this.detail = detail;
        return this;
    }

    @Override
    public int detail() {
        return this.detail;
    }

    @Override
    public Shown newState() {
        return new Shown();
    }

    @Override
    public void extract(T blockEntity, S state, Shown shown, BlockRenderContext context) {
        ItemStack stack = this.item.apply(blockEntity);

        // A null stack is replaced with ItemStack.f_41583_ so submit never sees null.
        shown.item = stack == null ? ItemStack.f_41583_ : stack;
        shown.level = context.level();
        shown.seed = (int) state.blockPos.m_121878_();
        // Angle wraps at 360 degrees before converting to radians; for example time 100.5 with
        // spin 4 gives 402 % 360 = 42 degrees, about 0.733 radians.
        shown.angle = this.spin == 0F ? 0F : (float) (state.time * this.spin % 360D) * 0.017453292F;
        // The phase is state.time(bobPeriod) as a fraction of the period, times 2π, passed to
        // Mth.m_14031_ and scaled by the bob height.
        shown.lift = this.bob == 0F ? 0F : Mth.m_14031_(state.time(this.bobPeriod) / this.bobPeriod * 6.2831855F) * this.bob;
    }

    @Override
    public void submit(S state, Shown shown, PoseStack poseStack, MultiBufferSource buffers, Camera camera) {
        // Returns before pushing when m_41619_ reports true, so nothing is drawn and the pose
        // stays balanced.
        if (shown.item.m_41619_()) return;

        poseStack.m_85836_();

        // Translate first so the spin turns the item about its own position rather than the block
        // origin.
        poseStack.m_252880_(this.x, this.y + shown.lift, this.z);
        if (shown.angle != 0F) {
            poseStack.m_252781_(this.turn.rotationY(shown.angle));
        }

        // Scaling comes last, so x, y, z and lift stay in block units.
        poseStack.m_85841_(this.scale, this.scale, this.scale);
        Minecraft.m_91087_().m_91291_().m_269128_(
                shown.item, this.display, this.fullBright ? 15728880 : state.lightCoords,
                OverlayTexture.f_118083_, poseStack, buffers, shown.level, shown.seed
        );

        poseStack.m_85849_();
    }

    /**
     * Per-instance values filled by extract and read by submit.
     */
    public final static class Shown {
        public ItemStack item = ItemStack.f_41583_;
        @Nullable public Level level;
        public int seed;
        public float angle;
        public float lift;
    }
}
