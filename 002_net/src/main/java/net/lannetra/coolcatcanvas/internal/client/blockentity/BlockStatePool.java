package net.lannetra.coolcatcanvas.internal.client.blockentity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * States handed out per frame.
 *
 * <p>Handed-out states are kept in buckets by the {@link BlockRenderFrames}
 * frame they were taken in, and recycled only once their bucket is at least
 * two frames old.
 */
public final class BlockStatePool<S> {

    /** Number of frame buckets states are kept in before being recycled. */
    private static final int BUCKETS = 3;

    private final Supplier<S> factory;
    private final ArrayDeque<S> free = new ArrayDeque<>();
    @SuppressWarnings("unchecked")
    private final List<S>[] handedOut = new List[BUCKETS];
    private final int[] bucketFrames = new int[BUCKETS];
    /**
     * Starts at a value no real frame counter reaches at first, so the first take always runs the
     * recycle pass.
     */
    private int frame = Integer.MIN_VALUE;

    public BlockStatePool(Supplier<S> factory) {
        this.factory = factory;
        for (int i = 0; i < BUCKETS; i++) {
            this.handedOut[i] = new ArrayList<>();
            this.bucketFrames[i] = Integer.MIN_VALUE;
        }
    }

    public S take() {
        int now = BlockRenderFrames.current();
        if (now != this.frame) {
            this.frame = now;
            // Recycle every bucket that is at least two frames old.
            for (int i = 0; i < BUCKETS; i++) {
                // A state taken in frame 10 comes back no earlier than frame 12, so it outlives
                // the frame it was taken in and the one after. Subtraction keeps the age right
                // across int wraparound. MIN_VALUE marks an empty bucket.
                if (this.bucketFrames[i] != Integer.MIN_VALUE && now - this.bucketFrames[i] >= 2) {
                    this.free.addAll(this.handedOut[i]);
                    this.handedOut[i].clear();
                    this.bucketFrames[i] = Integer.MIN_VALUE;
                }
            }
        }
        S state = this.free.poll();
        if (state == null) {
            state = this.factory.get();
        }
        // With three buckets, frame N+3 lands in frame N's bucket. That bucket is already recycled
        // because its age of 3 passed the check above.
        int bucket = Math.floorMod(now, BUCKETS);
        this.bucketFrames[bucket] = now;
        this.handedOut[bucket].add(state);
        return state;
    }
}
