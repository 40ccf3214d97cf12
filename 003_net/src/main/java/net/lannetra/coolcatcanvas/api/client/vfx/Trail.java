package net.lannetra.coolcatcanvas.api.client.vfx;

import net.minecraft.world.phys.Vec3;

/**
 * A bounded series of recent points.
 * <p>
 * Each tick you {@link #add(Vec3) add} the newest position; once the trail is full, every new
 * point drops the oldest one.
 *
 * @see VfxDraw#trail(Trail, Curve, int, int)
 */
public final class Trail {

    /**
     * Flat x, y, z triples, one per slot. start is the slot of the oldest point, and size counts
     * the live points.
     */
    private final double[] points;
    private final int capacity;

    private int start;
    private int size;

    /** A trail holding the last {@code length} points. */
    public Trail(int length) {
        if (length < 2) {
            throw new IllegalArgumentException("A trail needs at least 2 points: " + length);
        }
        this.capacity = length;
        this.points = new double[length * 3];
    }

    /** Records the newest point, dropping the oldest once full. */
    public void add(double x, double y, double z) {
        int index;
        if (size < capacity) {
            // Not yet full: write just past the newest point.
            index = (start + size++) % capacity;
        } else {
            // Full: overwrite the oldest point and move start on. With capacity 3 holding a, b, c
            // in slots 0–2, adding d writes slot 0 and the order becomes b, c, d.
            index = start;
            start = (start + 1) % capacity;
        }
        points[index * 3] = x;
        points[index * 3 + 1] = y;
        points[index * 3 + 2] = z;
    }

    /** Records the newest point. */
    public void add(Vec3 position) {
        add(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    /** Removes the oldest point, if any. */
    public void shrink() {
        if (size > 0) {
            start = (start + 1) % capacity;
            size--;
        }
    }

    /** Forgets every point; {@linkplain #size} goes back to {@code 0}. */
    public void clear() {
        // The stored coordinates are not erased; with size at 0, coordinate() can no longer reach
        // them.
        size = 0;
        start = 0;
    }

    /** Points currently held. */
    public int size() {
        return size;
    }

    /**
     * One coordinate of one held point, counting from the oldest at index 0
     * ({@code x=0, y=1, z=2}).
     */
    public double coordinate(int point, int axis) {
        if (point < 0 || point >= size) {
            throw new IndexOutOfBoundsException(point);
        }
        // Point 0 maps to slot start, and later points wrap past the end of the array.
        return points[((start + point) % capacity) * 3 + axis];
    }
}
