/*
 * Draws a small stack of text lines at a fixed offset in a block entity's render space, centred
 * and turned toward the camera. Each frame, extract runs first: it clears the reused Lines state,
 * applies the distance and visibility rules, and then asks the line source to fill the array.
 * submit then draws only the non-null lines counted there. The builder methods change this layer
 * in place and return it for chaining.
 */
package net.lannetra.coolcatcanvas.api.client.blockentity;

import java.util.Arrays;
import java.util.function.Function;

import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.jetbrains.annotations.Nullable;

/** A small stack of text lines floated in a block entity's world. */
public final class LabelLayer<T extends class_2586, S extends BlockRenderState>
        implements BlockRenderLayer<T, S, LabelLayer.Lines> {

    /** Rule deciding if the labels show. */
    public enum Show { ALWAYS, LOOKED_AT, NEVER }

    @FunctionalInterface
    public interface LineSource<T> {
        /** Write up to {@code out.length} lines. Leave unused slots
         *  {@code null}. Called only when the layer is visible. */
        void lines(T blockEntity, @Nullable class_2561[] out);
    }

    /**
     * Per-block state that is reused across frames, and count is what submit checks to skip
     * drawing entirely.
     */
    public static final class Lines {
        public final @Nullable class_2561[] lines;
        public int count;

        Lines(int maxLines) {
            this.lines = new class_2561[maxLines];
        }
    }

    private static final int LINE_HEIGHT = 10;

    /**
     * Sets the length of every Lines array, so a source writing more slots than this throws
     * ArrayIndexOutOfBoundsException.
     */
    private final int maxLines;
    private final LineSource<? super T> source;

    private Function<? super T, Show> show = be -> Show.ALWAYS;
    private float x = 0.5f;
    private float y = 1.5f;
    private float z = 0.5f;
    private float scale = 0.025f;
    /**
     * Measured in blocks, and multiplied by state.reach before it is compared.
     */
    private double range = 16;
    private int color = 0xFFFFFFFF;
    private int background = 0x40000000;
    private boolean shadow = false;
    private boolean fullBright = true;
    private int detail = 2;

    private LabelLayer(int maxLines, LineSource<? super T> source) {
        this.maxLines = maxLines;
        this.source = source;
    }

    public static <T extends class_2586, S extends BlockRenderState> LabelLayer<T, S> of(int maxLines, LineSource<? super T> source) {
        return new LabelLayer<>(maxLines, source);
    }

    public static <T extends class_2586, S extends BlockRenderState> LabelLayer<T, S> of(Function<? super T, @Nullable class_2561> line) {
        // A null result leaves count at 0, so nothing is drawn.
        return new LabelLayer<>(1, (be, out) -> out[0] = line.apply(be));
    }

    public LabelLayer<T, S> at(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public LabelLayer<T, S> scale(float scale) {
        this.scale = scale;
        return this;
    }

    public LabelLayer<T, S> show(Function<? super T, Show> show) {
        this.show = show;
        return this;
    }

    public LabelLayer<T, S> range(double blocks) {
        this.range = blocks;
        return this;
    }

    public LabelLayer<T, S> colors(int text, int background) {
        this.color = text;
        this.background = background;
        return this;
    }

    public LabelLayer<T, S> shadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    /** Labels receive world light instead of glowing at night. */
    public LabelLayer<T, S> lit() {
        this.fullBright = false;
        return this;
    }

    public LabelLayer<T, S> upTo(int detail) {
        this.detail = detail;
        return this;
    }

    @Override
    public int detail() {
        return this.detail;
    }

    @Override
    public Lines newState() {
        return new Lines(this.maxLines);
    }

    @Override
    public void extract(T blockEntity, S state, Lines lines, BlockRenderContext ctx) {
        // Clearing first means a block that goes out of range or hidden keeps no lines from the
        // previous frame.
        Arrays.fill(lines.lines, null);
        lines.count = 0;

        // Squares are compared to avoid a square root, so with range 16 and reach 1, anything
        // beyond a squared distance of 256 is skipped.
        double range = this.range * state.reach;
        if (state.distanceSq > range * range) return;

        boolean visible = switch (this.show.apply(blockEntity)) {
            case ALWAYS -> true;
            // Uses the state's flag when it is set, and otherwise falls back to the client's
            // crosshair hit.
            case LOOKED_AT -> state.lookedAt || lookedAt(state);
            case NEVER -> false;
        };
        if (!visible) return;

        this.source.lines(blockEntity, lines.lines);
        // Counts non-null slots anywhere in the array, and submit skips gaps, so lines written to
        // slots 0 and 2 draw as two adjacent lines.
        for (class_2561 line : lines.lines) {
            if (line != null) lines.count++;
        }
    }

    @Override
    public void submit(S state, Lines lines, class_4587 poses, class_4597 buffers, class_4184 camera) {
        if (lines.count == 0) return;

        class_327 font = class_310.method_1551().field_1772;
        poses.method_22903();
        poses.method_46416(this.x, this.y, this.z);
        // Faces the camera.
        BlockRenderer.unturn(state, poses);
        poses.method_22907(camera.method_23767());
        // The negative y scale makes text rows, which grow downward, run downward in the world.
        poses.method_22905(this.scale, -this.scale, this.scale);

        // A fixed packed light value is used when fullBright is set, and the block's own light is
        // used after lit().
        int light = this.fullBright ? 15728880 : state.lightCoords;

        // With 3 lines the rows start at -30, -20 and -10, so the last row ends at the anchor and
        // the stack sits above it.
        float baseline = -lines.count * LINE_HEIGHT;
        for (class_2561 line : lines.lines) {
            if (line == null) continue;
            // The x offset of minus half the text width centres each line on the anchor.
            font.method_22942(line.method_30937(), -font.method_27525(line) / 2f, baseline,
                    this.color, this.shadow, poses.method_23760().method_23761(), buffers,
                    class_327.class_6415.field_33993, this.background, light);
            baseline += LINE_HEIGHT;
        }
        poses.method_22909();
    }

    /**
     * True only for a block hit whose position equals this state's block position.
     */
    private static boolean lookedAt(BlockRenderState state) {
        return class_310.method_1551().field_1765 instanceof class_3965 hit
                && hit.method_17783() == class_239.class_240.field_1332
                && hit.method_17777().equals(state.blockPos);
    }
}
