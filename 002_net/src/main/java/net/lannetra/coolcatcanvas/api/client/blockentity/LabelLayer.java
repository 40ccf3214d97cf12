package net.lannetra.coolcatcanvas.api.client.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A block-entity label: a scaled, camera-facing stack of text lines, placed {@code 1.5} blocks up by default,
 * drawn with {@code Font.DisplayMode.NORMAL} and fully bright by default. Build with {@link #of(int, LineSource)} /
 * {@link #of(java.util.function.Function)}, then fine-tune with the fluent setters.
 *
 * <p>The label is culled by distance ({@linkplain #range range} scaled by {@link BlockRenderState#reach}), and with
 * {@link Show#LOOKED_AT LOOKED_AT} it is only shown while the crosshair is on the block.
 *
 * <h2>Coordinates</h2>
 *
 * <p>The block-relative position is {@code (x, y, z)} in blocks: the origin is a block's low corner,
 * so a block spans {@code 0..1} on every axis, and the centred block center is {@code (0.5, 0.5,
 * 0.5)} — the defaults place the label 1.5 blocks up, centred, facing the camera.
 */
public final class LabelLayer<T extends BlockEntity, S extends BlockRenderState> implements BlockRenderLayer<T, S, LabelLayer.Lines> {
    /** The source of the label's lines — fills a {@code @Nullable} line array ({@code null} leaves that line hidden). */
    @FunctionalInterface
    public interface LineSource<T> {
        /** Fill {@code lines} for {@code blockEntity} (called only when the label is actually shown). */
        void lines(T blockEntity, @Nullable Component[] lines);
    }

    /** When the label is drawn. */
    public enum Show { ALWAYS, LOOKED_AT, NEVER }

    /**
     * Per-block-entity line state. The slot array is reused on every extract and is never
     * reallocated.
     */
    public static final class Lines {
        /** {@code @Nullable} slots the source fills with one {@link Component} per line. */
        @Nullable public final Component[] lines;
        /** How many slots are non-null; used to skip empty labels and to stack the lines. */
        public int count;

        Lines(final int max) {
            // The length is fixed at max, so a source can fill at most max lines. Writing a higher
            // index throws ArrayIndexOutOfBoundsException.
            this.lines = new Component[max];
        }
    }

    /** New layer with {@code max} line slots filled by {@code source}. */
    public static <T extends BlockEntity, S extends BlockRenderState> LabelLayer<T, S> of(final int max,
            final LineSource<? super T> source) {
        return new LabelLayer<>(max, source);
    }

    /** A single-line label whose text is {@code line} (hidden when it returns {@code null}). */
    public static <T extends BlockEntity, S extends BlockRenderState> LabelLayer<T, S> of(
            final Function<? super T, @Nullable Component> line) {
        // Uses one slot. A null result leaves count at 0, so submit draws nothing.
        return new LabelLayer<>(1, (blockEntity, lines) -> lines[0] = line.apply(blockEntity));
    }

    private final int maxLines;
    private final LineSource<? super T> source;
    private Function<? super T, Show> show = blockEntity -> Show.ALWAYS;
    private float x = 0.5F;
    private float y = 1.5F;
    private float z = 0.5F;
    private float scale = 0.025F;
    private double range = 16.0D;
    private int color = 0xFFFFFFFF;
    private int background = 0x40000000;
    private boolean shadow = false;
    private boolean fullBright = true;
    private int detail = 2;

    private LabelLayer(final int max, final LineSource<? super T> source) {
        this.maxLines = max;
        this.source = source;
    }

    /** Block-relative position — x/z span {@code 0..1} across a block, {@code y = 1.5} sits 1.5 blocks up. */
    public LabelLayer<T, S> at(final float x, final float y, final float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /** Blocks per glyph pixel — {@code 0.025} by default: a 9-px glyph ≈ 0.225 blocks. */
    public LabelLayer<T, S> scale(final float s) {
        this.scale = s;
        return this;
    }

    /** When the label is drawn. {@code ALWAYS} by default. */
    public LabelLayer<T, S> show(final Function<? super T, Show> show) {
        this.show = show;
        return this;
    }

    /** Max draw distance in blocks, multiplied by {@link BlockRenderState#reach}. */
    public LabelLayer<T, S> range(final double blocks) {
        this.range = blocks;
        return this;
    }

    /** Text color and background, ARGB ({@code 0xFFFFFFFF} / {@code 0x40000000} by default). */
    public LabelLayer<T, S> colors(final int color, final int background) {
        this.color = color;
        this.background = background;
        return this;
    }

    /** A drop shadow behind the text. */
    public LabelLayer<T, S> shadow(final boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    /** Uses the block's own light instead of the default full brightness. */
    public LabelLayer<T, S> lit() {
        this.fullBright = false;
        return this;
    }

    /** The detail tier this layer reports through {@link #detail()}. */
    public LabelLayer<T, S> upTo(final int detail) {
        this.detail = detail;
        return this;
    }

    @Override public int detail() { return this.detail; }
    @Override public Lines newState() { return new Lines(this.maxLines); }

    @Override
    public void extract(final T blockEntity, final S state, final Lines lines, final BlockRenderContext ctx) {
        final Component[] slots = lines.lines;
        // The state is cleared before any early return, so a culled or hidden label never redraws
        // lines from an earlier extract.
        java.util.Arrays.fill(slots, null);
        lines.count = 0;
        // Squared distances are compared, so no square root is needed. For example, range 16 with
        // reach 1.5 gives 24 blocks, which is a distanceSq cutoff of 576.
        final double reach = this.range * state.reach;
        if (state.distanceSq > reach * reach) return; // too far — nothing shown
        // decide whether to show at all BEFORE asking the source for line content, so a hidden label
        // (e.g. LOOKED_AT and not looked at) does no content work this extract
        final boolean visible = switch (this.show.apply(blockEntity)) {
            case ALWAYS -> true;
            // A lookedAt flag already on the state wins. Otherwise the client's crosshair hit is
            // tested.
            case LOOKED_AT -> state.lookedAt || lookedAt(state);
            case NEVER -> false;
        };
        if (!visible) return;
        this.source.lines(blockEntity, slots);
        // Only non-null slots are counted. Gaps between lines are allowed and are closed up when
        // drawn.
        for (final Component line : slots) if (line != null) { lines.count++; }
    }

    @Override
    public void submit(final S state, final Lines lines, final PoseStack poseStack,
            final SubmitNodeCollector submitNodeCollector, final CameraRenderState camera) {
        // This covers three cases: culled by distance, hidden by show, or every slot left null.
        if (lines.count == 0) return;
        final Font font = Minecraft.getInstance().font;
        // Push and pop keep these transforms from leaking into later layers on the same pose
        // stack.
        poseStack.pushPose();
        poseStack.translate(this.x, this.y, this.z);
        BlockRenderer.unturn(state, poseStack); // 0° in block frame so the label stays world-upright
        poseStack.rotateAround(camera.orientation, 0.0F, 0.0F, 0.0F); // billboard: face the camera
        poseStack.scale(this.scale, -this.scale, this.scale); // -Y flips the Y-down GUI glyphs upright
        final int packedLightCoords = this.fullBright ? 15728880 : state.lightCoords; // full block and sky light
        // For 3 lines, drawing starts at -30 and the rows sit at -30, -20 and -10. After the Y
        // flip the first line is highest and the last ends at the anchor.
        float lineY = -(lines.count * LINE_HEIGHT); // stack upward from the anchor
        for (final Component line : lines.lines) {
            if (line == null) continue; // hidden this extract
            // Each line is centred on the anchor by shifting it half its own width left.
            submitNodeCollector.submitText(poseStack, -font.width(line) / 2.0F, lineY, line.getVisualOrderText(),
                this.shadow, Font.DisplayMode.NORMAL, packedLightCoords, this.color, this.background, 0);
            lineY += LINE_HEIGHT;
        }
        poseStack.popPose();
    }

    /** Whether the player's crosshair is on this block (client-only; the {@code LOOKED_AT} gate). */
    private static boolean lookedAt(final BlockRenderState state) {
        // The instanceof test is false when hitResult is null. The type check excludes a MISS
        // result that still carries a position.
        return Minecraft.getInstance().hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                && hit.getBlockPos().equals(state.blockPos);
    }

    /**
     * Vertical step per line in glyph units. At the default scale of 0.025 that is 0.25 blocks.
     */
    private static final int LINE_HEIGHT = 10;
}
