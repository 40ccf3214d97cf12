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
 * A block-entity label: one or more lines of text drawn above the block, facing the viewer.
 *
 * <p>The extract pass asks the block entity for its lines, and the draw pass draws them
 * billboarded, with a backing plate, within a distance range.
 *
 * <p>The line source writes into a reusable array, so a title that changes every frame is
 * still allocation-free.
 */
public final class LabelLayer<T extends BlockEntity, S extends BlockRenderState>
        implements BlockRenderLayer<T, S, LabelLayer.Lines> {

    /** Fills {@code lines} from the block entity; leave a slot {@code null} to draw nothing there. */
    @FunctionalInterface
    public interface LineSource<T> {
        /**
         * Slots the source leaves unwritten stay null, because extract clears the array first.
         */
        void lines(T blockEntity, @Nullable Component[] lines);
    }

    /** When the label draws. */
    public enum Show {
        ALWAYS,
        /** Only while the player looks at this block. */
        LOOKED_AT,
        NEVER
    }

    private static final int LINE_HEIGHT = 10;

    private final int maxLines;
    private final LineSource<? super T> source;
    private Function<? super T, Show> show = blockEntity -> Show.ALWAYS;

    private float x = 0.5f;
    private float y = 1.5f;
    private float z = 0.5f;
    private float scale = 0.025f;
    private double range = 16.0;
    private int color = 0xFFFFFFFF;
    private int background = 0x40000000;
    private boolean shadow;
    private boolean fullBright = true;
    private int detail = 2;

    /**
     * maxLines sizes the line array. With 0 nothing is ever drawn, and a negative value throws
     * when newState builds the array.
     */
    private LabelLayer(int maxLines, LineSource<? super T> source) {
        this.maxLines = maxLines;
        this.source = source;
    }

    /** A label of at most {@code maxLines} lines drawn from {@code source}. */
    public static <T extends BlockEntity, S extends BlockRenderState> LabelLayer<T, S> of(
            int maxLines, LineSource<? super T> source) {
        return new LabelLayer<>(maxLines, source);
    }

    /** A single-line label from a function, the common case. */
    public static <T extends BlockEntity, S extends BlockRenderState> LabelLayer<T, S> of(
            Function<? super T, @Nullable Component> line) {
        // The single-line form uses one slot and writes only slot 0.
        return new LabelLayer<>(1, (blockEntity, lines) -> lines[0] = line.apply(blockEntity));
    }

    public LabelLayer<T, S> at(float x, float y, float z) { this.x = x; this.y = y; this.z = z; return this; }

    public LabelLayer<T, S> scale(float scale) { this.scale = scale; return this; }

    public LabelLayer<T, S> show(Function<? super T, Show> show) { this.show = show; return this; }

    public LabelLayer<T, S> range(double blocks) { this.range = blocks; return this; }

    public LabelLayer<T, S> colors(int text, int background) {
        this.color = text;
        this.background = background;
        return this;
    }

    public LabelLayer<T, S> shadow(boolean shadow) { this.shadow = shadow; return this; }

    public LabelLayer<T, S> lit() { this.fullBright = false; return this; }

    /** The detail level this layer reports. Default 2. */
    public LabelLayer<T, S> upTo(int detail) { this.detail = detail; return this; }

    @Override public int detail() { return detail; }

    @Override public Lines newState() { return new Lines(maxLines); }

    @Override
    public void extract(T blockEntity, S state, Lines lines, BlockRenderContext context) {
        // The array is cleared every frame, so lines from an earlier frame never linger when the
        // label is out of range or hidden. A count of 0 makes submit skip.
        Arrays.fill(lines.lines, null);
        lines.count = 0;
        // The range is scaled by the state's reach and compared squared against distanceSq, with
        // no square root. Range 16 at reach 1 gives a limit of 256.
        double range = this.range * state.reach;
        if (state.distanceSq > range * range) return;

        boolean shown = switch (show.apply(blockEntity)) {
            case ALWAYS -> true;
            // Uses the state's own lookedAt flag first, and falls back to the client's hit result.
            case LOOKED_AT -> state.lookedAt || lookedAt(state);
            case NEVER -> false;
        };
        if (!shown) return;

        source.lines(blockEntity, lines.lines);
        // Only non-null slots are counted, so gaps in the array are allowed.
        for (Component line : lines.lines) if (line != null) lines.count++;
    }

    @Override
    public void submit(S state, Lines lines, PoseStack poseStack, MultiBufferSource buffers, Camera camera) {
        if (lines.count == 0) return;
        Font font = Minecraft.getInstance().font;

        poseStack.pushPose();
        poseStack.translate(x, y, z);
        // Undoes the block's turn so that the camera rotation alone faces the text at the viewer.
        // The negative y scale flips the font's downward y axis to world up.
        BlockRenderer.unturn(state, poseStack);
        poseStack.mulPose(camera.rotation());
        poseStack.scale(scale, -scale, scale);

        int light = fullBright ? LightTexture.FULL_BRIGHT : state.lightCoords;
        // Starts count lines above the anchor, so the last line ends at the anchor. With 3 lines
        // the tops are -30, -20 and -10.
        float top = -lines.count * LINE_HEIGHT;
        for (Component line : lines.lines) {
            if (line == null) continue;
            // Shifting by half the width centres each line on the anchor.
            font.drawInBatch(line.getVisualOrderText(), -font.width(line) / 2f, top, color,
                    shadow, poseStack.last().pose(), buffers,
                    Font.DisplayMode.NORMAL, background, light);
            top += LINE_HEIGHT;
        }

        poseStack.popPose();
    }

    /**
     * True only when the client's current hit is a block hit at this exact position.
     */
    private static boolean lookedAt(BlockRenderState state) {
        return Minecraft.getInstance().hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && hit.getBlockPos().equals(state.blockPos);
    }

    /** One frame's lines. */
    public static final class Lines {
        @Nullable public final Component[] lines;
        public int count;

        Lines(int maxLines) {
            this.lines = new Component[maxLines];
        }
    }
}
