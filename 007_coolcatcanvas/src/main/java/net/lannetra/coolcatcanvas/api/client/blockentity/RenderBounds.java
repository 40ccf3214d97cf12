package net.lannetra.coolcatcanvas.api.client.blockentity;

/**
 * The block-relative box a {@link BlockRenderer block renderer} draws inside, for the view cull and
 * the debug outline.
 * <p>
 * One box is kept per renderer and {@link #reset reset} before each block grows it, so it is read
 * right after it is built.
 */
public final class RenderBounds {
    /**
     * The box corners, in blocks from the block's origin
     */
    public float minX, minY, minZ, maxX, maxY, maxZ;

    /**
     * Resets the box to the block's own cube.
     *
     * @return this box, for chaining
     */
    public RenderBounds reset() {
        return set(0, 0, 0, 1, 1, 1);
    }

    /**
     * Sets the box corners.
     *
     * @param minX the lowest x
     * @param minY the lowest y
     * @param minZ the lowest z
     * @param maxX the highest x
     * @param maxY the highest y
     * @param maxZ the highest z
     * @return this box, for chaining
     */
    public RenderBounds set(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        return this;
    }
}
