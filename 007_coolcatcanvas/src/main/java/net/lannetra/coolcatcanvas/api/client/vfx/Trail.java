package net.lannetra.coolcatcanvas.api.client.vfx;

import net.minecraft.world.phys.Vec3;

/**
 * A little trail left behind something moving: a ring of points, the newest on top, the oldest trimmed off as the length is spent.
 *
 * <p>You {@link #add(double, double, double) add} a point each tick and {@link VfxDraw#trail draw} the result.</p>
 *
 * <p>The points live in one flat array, so there is no object per tick to reach the garbage collector.</p>
 */
public final class Trail {

    /**
     * x, y and z are interleaved, so slot i occupies indices i*3 to i*3+2.
     */
    private final double[] points;
    /**
     * The most points kept. The array holds three times this many doubles.
     */
    private final int capacity;
    /**
     * The slot of the oldest point, which is the tail.
     */
    private int start;
    /**
     * How many slots from start onward hold live points.
     */
    private int size;

    /**
     * @param maxPoints the most points the trail keeps
     */
    public Trail(int maxPoints) {
        // Fewer than two points could never form a segment to draw between.
        if (maxPoints < 2)
            throw new IllegalArgumentException("A trail needs at least 2 points: " + maxPoints);
        this.capacity = maxPoints;
        // Sized once here and never grown, so adding points allocates nothing.
        this.points = new double[maxPoints * 3];
    }

    /**
     * Adds a point at the head, dropping the oldest one when full.
     */
    public void add(double x, double y, double z) {
        int slot;
        // While there is room, the new point goes just past the newest, wrapping. For example,
        // with capacity 4, start 2 and size 1, it goes to slot 3.
        if (size < capacity) slot = (start + size++) % capacity;
        else {
            // When full, the oldest slot is overwritten and start moves on, so the new point
            // becomes the newest. With capacity 3 and start 0, slot 0 is written and start becomes
            // 1.
            slot = start;
            start = (start + 1) % capacity;
        }
        points[slot * 3] = x;
        points[slot * 3 + 1] = y;
        points[slot * 3 + 2] = z;
    }

    /**
     * @see #add(double, double, double)
     */
    public void add(Vec3 point) {
        add(point.x, point.y, point.z);
    }

    /**
     * Drops the oldest point: call it when no new one is being added to let the tail catch up, a tick at a time.
     */
    public void shrink() {
        // Does nothing on an empty trail, so it can be called every tick with no check.
        if (size > 0) {
            start = (start + 1) % capacity;
            size--;
        }
    }

    /**
     * Empties it.
     */
    public void clear() {
        // The old coordinates stay in the array. size 0 is what hides them.
        size = 0;
        start = 0;
    }

    public int size() {
        return size;
    }

    /**
     * Point {@code 0} is the oldest (the tail), {@code size - 1} the newest (the head).
     */
    public double coordinate(int index, int axis) {
        // Only the index is checked. axis is 0 for x, 1 for y and 2 for z.
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
        // Index 0 maps to the start slot, wrapping around. For example, with capacity 4 and start
        // 3, index 1 reads slot 0.
        return points[((start + index) % capacity) * 3 + axis];
    }
}
