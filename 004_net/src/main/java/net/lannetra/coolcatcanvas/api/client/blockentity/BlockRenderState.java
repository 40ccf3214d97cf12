package net.lannetra.coolcatcanvas.api.client.blockentity;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2591;
import net.minecraft.class_2680;

/**
 * The per-frame data a {@linkplain BlockRenderer} extracts for one block
 * entity — its position, orientation, light, distance and the layer states it
 * carries.
 *
 * <p>A pooled renderer reuses one instance for every entity it draws, created
 * the first time it is asked for one.</p>
 */
public class BlockRenderState {
    /**
     * Shared by every state that has no layers yet. extractRenderState swaps in a sized array when
     * the count differs.
     */
    private static final Object[] NO_LAYERS = new Object[0];

    /**
     * Placeholders until the first extract overwrites them.
     */
    public class_2338 blockPos = class_2338.field_10980;
    public class_2680 blockState = class_2246.field_10124.method_9564();
    public class_2591<?> blockEntityType = class_2591.field_11914;

    public int lightCoords;
    public int overlayCoords;

    /**
     * The {@link Detail} level for the camera's distance this frame — computed
     * by the owning renderer, so its layers ask nothing of the camera
     * themselves.
     */
    public int detail;
    /** Squared blocks from the camera to the owner's centre. */
    public double distanceSq;
    /** The owner's reach scale, which multiplies its view distance and detail bands. */
    public float reach = 1.0F;

    /** Partial ticks this frame, kept so a layer need not ask the world for it. */
    public float partialTicks;
    /** The world's whole game-tick count this frame. */
    public long gameTime;
    /** {@link #gameTime} plus {@link #partialTicks} — a fractional clock. */
    public double time;

    public class_2350 facing = class_2350.field_11043;
    /** Whether the crosshair rests on the owner this frame. */
    public boolean lookedAt;

    // ======================================================================
    //  Renderer-internal state
    // ======================================================================

    boolean skip;
    boolean posed;
    Object[] layers = NO_LAYERS;

    /**
     * The min/max fields are written only while showBounds is set, so otherwise they may hold
     * another entity's box. Read them only when it is true.
     */
    boolean showBounds;
    float minX;
    float minY;
    float minZ;
    float maxX;
    float maxY;
    float maxZ;

    /**
     * Stop the body here: called from the renderer's extract, it skips the
     * layers' extraction and the whole of this frame's drawing.
     */
    public void skip() {
        skip = true;
    }

    public boolean skipped() {
        return skip;
    }

    /** {@code true} when this frame is at least as detailed as the named level. */
    public boolean detailed(int level) {
        // Example: at detail 1, detailed(FULL) is false and detailed(REDUCED) is true.
        return detail <= level;
    }

    /**
     * The fractional time wrapped into one cycle of {@code period} ticks, for
     * looping animations.
     */
    public float time(float period) {
        // Example: time 105.5 with period 40 gives 25.5.
        return (float) (time % period);
    }
}
