package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import net.lannetra.coolcatcanvas.api.armature.LoopMode;
import net.lannetra.coolcatcanvas.api.client.armature.molang.MolangExpr;
import net.lannetra.coolcatcanvas.internal.client.armature.anim.ClipSource;

import org.jetbrains.annotations.Nullable;

/**
 * An animation clip whose channels are bound to joint indices, plus its timing
 * and events.
 */
public final class Clip {
    private final String name;
    private final float length;
    private final LoopMode loop;
    @Nullable
    private final MolangExpr animTimeUpdate;
    @Nullable
    private final MolangExpr blendWeight;
    private final float startDelay;
    private final float loopDelay;
    /** Channels indexed by joint index; null where the joint is not animated. */
    private final ClipSource.Channels[] channels;
    /** Timeline events sorted by time. */
    private final ClipSource.Event[] events;

    private Clip(ClipSource source, ClipSource.Channels[] channels) {
        this.name = source.name;
        this.length = source.resolvedLength();
        this.loop = source.loop;
        this.animTimeUpdate = source.animTimeUpdate;
        this.blendWeight = source.blendWeight;
        // Negative delays are clamped to 0.
        this.startDelay = Math.max(0f, source.startDelay);
        this.loopDelay = Math.max(0f, source.loopDelay);
        this.channels = channels;
        this.events = source.events.toArray(ClipSource.Event[]::new);
        // Arrays.sort on objects is stable, so events that share a time keep their source order.
        Arrays.sort(this.events, Comparator.comparingDouble(ClipSource.Event::time));
    }

    /** Binds a source clip's joint-name → channel map to joint indices; names
     *  missing from {@code jointIndex} are dropped. */
    public static Clip bind(ClipSource source, Map<String, Integer> jointIndex, int jointCount) {
        // Every index in jointIndex must be below jointCount.
        ClipSource.Channels[] byIndex = new ClipSource.Channels[jointCount];
        source.joints.forEach((name, channels) -> {
            Integer index = jointIndex.get(name);
            if (index != null) byIndex[index] = channels;
        });
        return new Clip(source, byIndex);
    }

    public String name() {
        return name;
    }

    public float length() {
        return length;
    }

    public LoopMode loop() {
        return loop;
    }

    /** Whether this clip has channels for the given joint index. */
    public boolean animates(int joint) {
        // An out-of-range joint reports false here, but channels(int) does no such check.
        return joint < channels.length && channels[joint] != null;
    }

    /** The delay before playing, never negative. */
    public float startDelay() {
        return startDelay;
    }

    /** The delay before each repeat, never negative. */
    public float loopDelay() {
        return loopDelay;
    }

    @Nullable
    MolangExpr animTimeUpdate() {
        return animTimeUpdate;
    }

    @Nullable
    MolangExpr blendWeight() {
        return blendWeight;
    }

    /** The bound channel set for a joint index, or null when the clip doesn't key it. */
    @Nullable
    ClipSource.Channels channels(int joint) {
        return channels[joint];
    }

    int jointCount() {
        return channels.length;
    }

    /** Timeline events sorted by time. */
    ClipSource.Event[] events() {
        // This returns the internal array, so callers must not reorder it or write to it.
        return events;
    }

    @Override
    public String toString() {
        return "Clip[" + name + ", " + length + "s, " + loop + "]";
    }
}
