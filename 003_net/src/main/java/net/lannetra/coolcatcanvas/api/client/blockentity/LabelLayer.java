package net.lannetra.coolcatcanvas.api.client.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;
import java.util.function.Function;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Floating text above a block-entity — a nameplate, owner, price, status.
 * Lines are supplied by a {@link LineSource} on the block-entity side and composed into
 * {@link Component}s at extract time, on the client.
 *
 * <p>Lines render top-to-bottom with nulls skipped, centred horizontally and facing the camera.
 * By default they are drawn fullbright. The source is asked at extract time, never captured at
 * build time, so nothing is frozen into the label.</p>
 *
 * <pre>{@code
 * .layer(LabelLayer.of(3, (storage, lines) -> {
 *     lines[0] = storage.getDisplayedTitle();
 *     if (storage.isLocked()) lines[1] = Component.literal(storage.getOwner());
 *     if (storage.getStorageType().isInfinite()) lines[2] = Component.literal("∞");
 * })
 *     .show(s -> s.isPowered() ? Show.ALWAYS : Show.LOOKED_AT)
 *     .range(10)
 *     .at(0.5f, 1.7f, 0.5f)
 *     .scale(0.03f))
 * }</pre>
 */
public final class LabelLayer<T extends BlockEntity, S extends BlockRenderState>
        implements BlockRenderLayer<T, S, LabelLayer.Lines> {

    /**
     * Supplies the label lines. Write into the fixed-size {@code lines} array:
     * <pre>{@code
     * lines[0] = boss.getName();
     * lines[1] = Component.literal("HP: " + boss.getHealth() + "/" + boss.getMaxHealth());
     * if (boss.isEnraged()) lines[2] = Component.literal("ENRAGED").withStyle(ChatFormatting.RED);
     * }</pre>
     *
     * <p>The array holds exactly {@code maxLines} entries and is cleared to {@code null} before
     * each call; slots left untouched are skipped.</p>
     *
     * @param blockEntity the block-entity supplying the label's state
     * @param lines       the fixed-size line buffer (length {@code maxLines}); write the lines to show
     */
    @FunctionalInterface
    public interface LineSource<T> {
        void lines(T blockEntity, @Nullable Component[] lines);
    }

    /** When the label becomes visible. */
    public enum Show {
        /** Whenever the block is in range. */
        ALWAYS,
        /** Only while the player is looking at this block. */
        LOOKED_AT,
        /** Never. */
        NEVER
    }

    /** Vertical spacing between lines. */
    private static final int LINE_HEIGHT = 10;

    private final LineSource<? super T> source;
    private final int maxLines;

    private Function<? super T, Show> show = content -> Show.ALWAYS;
    private float x = 0.5f, y = 1.5f, z = 0.5f;
    private float scale = 0.025f;
    private double range = 16;
    private int color = 0xFFFFFFFF;
    private int background = 0x40000000;
    private boolean shadow = false;
    private boolean fullBright = true;
    private int detail = Detail.MINIMAL;

    private LabelLayer(final int maxLines, final LineSource<? super T> source) {
        this.maxLines = maxLines;
        this.source = source;
    }

    /**
     * A multi-line label.
     *
     * @param maxLines the most lines you will ever produce; fixes the line buffer's size for the
     *                 layer's lifetime
     */
    public static <T extends BlockEntity, S extends BlockRenderState> LabelLayer<T, S> of(
            final int maxLines, final LineSource<? super T> source) {
        return new LabelLayer<>(maxLines, source);
    }

    /** A single-line label — the common nameplate. */
    public static <T extends BlockEntity, S extends BlockRenderState> LabelLayer<T, S> of(
            final Function<? super T, @Nullable Component> line) {
        // Whatever the function returns fills the single slot. A null return leaves count at 0,
        // and nothing is drawn that frame.
        return new LabelLayer<>(1, (content, lines) -> lines[0] = line.apply(content));
    }

    /** Where the label floats, relative to the block. */
    public LabelLayer<T, S> at(final float x, final float y, final float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /** World-size of each line's text. */
    public LabelLayer<T, S> scale(final float scale) {
        this.scale = scale;
        return this;
    }

    /**
     * This is evaluated on every extract for each block-entity, so the choice can follow live
     * state.
     */
    public LabelLayer<T, S> show(final Function<? super T, Show> show) {
        this.show = show;
        return this;
    }

    /** Farthest distance, in blocks, at which the label still draws, scaled by the state's reach. */
    public LabelLayer<T, S> range(final double blocks) {
        this.range = blocks;
        return this;
    }

    /** Text colour and the background quad behind it (default {@code 0x40000000}). */
    public LabelLayer<T, S> colors(final int text, final int background) {
        this.color = text;
        this.background = background;
        return this;
    }

    /** Whether the text casts a drop shadow. Off by default. */
    public LabelLayer<T, S> shadow(final boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    /** Keep the label lit by its surroundings instead of fullbright. */
    public LabelLayer<T, S> lit() {
        this.fullBright = false;
        return this;
    }

    /** Sets the detail level reported by {@link #detail()} (default 2). */
    public LabelLayer<T, S> upTo(final int detail) {
        this.detail = detail;
        return this;
    }

    @Override
    public int detail() {
        return detail;
    }

    @Override
    public Lines newState() {
        return new Lines(maxLines);
    }

    @Override
    public void extract(final T content, final S state, final Lines result, final BlockRenderContext ctx) {
        // The same Lines object is filled again each time, and the source writes only the slots it
        // wants. Clearing first stops a line from an earlier pass from staying on screen. Every
        // early return below then leaves count at 0, so submit draws nothing.
        Arrays.fill(result.lines, null);
        result.count = 0;

        // The configured range is multiplied by the state's reach and compared squared against
        // distanceSq, so no square root is taken. For example, a range of 10 with reach 1.5 hides
        // the label beyond distanceSq 225.
        final double range = this.range * state.reach;
        if (state.distanceSq > range * range) return;

        final boolean shown = switch (this.show.apply(content)) {
            case ALWAYS -> true;
            // The flag already on the state is tried first. Only when it is false is the client's
            // current hit result checked.
            case LOOKED_AT -> state.lookedAt || lookedAt(state);
            case NEVER -> false;
        };
        if (!shown) return;

        // The source writes straight into the shared buffer. An index at or past maxLines throws,
        // and slots it skips stay null.
        this.source.lines(content, result.lines);
        // Only non-null slots are counted, so gaps in the array take no vertical room when drawn.
        for (final Component line : result.lines) {
            if (line != null) result.count++;
        }
    }

    @Override
    public void submit(final S state, final Lines data, final PoseStack poses,
                       final MultiBufferSource buffers, final Camera camera) {
        if (data.count == 0) return;
        final Font font = Minecraft.getInstance().font;

        poses.pushPose();
        poses.translate(this.x, this.y, this.z);
        BlockRenderer.unturn(state, poses);

        // Billboard toward the camera; the negative X/Y scale keeps the text upright and readable.
        poses.mulPose(camera.rotation());
        poses.scale(-this.scale, -this.scale, this.scale);

        // Fullbright ignores the block's own light, so the text stays readable in the dark unless
        // lit() was called.
        final int light = this.fullBright ? LightTexture.FULL_BRIGHT : state.lightCoords;
        // The start offset is based on the live count, not the array length, so the block of lines
        // ends at the anchor. With 3 lines the rows sit at -30, -20 and -10. Under the negated Y
        // scale these end up above the anchor, with the first line on top.
        float y = -data.count * LINE_HEIGHT;

        for (final Component line : data.lines) {
            if (line == null) continue;
            // Half the text width is subtracted to centre each line. A 40-wide line starts at x
            // -20.
            font.drawInBatch(line.getVisualOrderText(), -font.width(line) / 2f, y, this.color, this.shadow,
                    poses.last().pose(), buffers, Font.DisplayMode.NORMAL, this.background, light);
            y += LINE_HEIGHT;
        }

        poses.popPose();
    }

    private static boolean lookedAt(final BlockRenderState state) {
        // When there is no hit result the instanceof test is false, so the block counts as not
        // looked at.
        return Minecraft.getInstance().hitResult instanceof final BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && hit.getBlockPos().equals(state.blockPos);
    }

    /** The cached output: the lines to draw and how many are live. */
    public static final class Lines {
        /** This slot's line, in draw order, or {@code null} to skip the row. */
        public final @Nullable Component[] lines;
        /** How many entries of {@code lines} hold a label this frame. */
        public int count;

        /**
         * The size is fixed for the layer's lifetime. A negative maxLines throws here.
         */
        Lines(final int maximum) {
            this.lines = new Component[maximum];
        }
    }
}
