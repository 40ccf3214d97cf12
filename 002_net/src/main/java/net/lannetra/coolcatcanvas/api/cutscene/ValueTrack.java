package net.lannetra.coolcatcanvas.api.cutscene;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.coolcatcanvas.api.utils.Easings;
import net.minecraft.util.Mth;

/**
 * One scalar channel of a tracked cutscene: an ordered list of {@link Key}s forming a curve through
 * time. {@link #at(float)} evaluates the curve with each segment's {@link Easing}.
 */
public record ValueTrack(List<Key> keys) {

    /** A constant (time-independent) channel that always evaluates to {@code 0}. */
    public static final ValueTrack EMPTY = new ValueTrack(List.of());
    /**
     * Decoding goes through the constructor, so keys read out of order are sorted.
     */
    public static final Codec<ValueTrack> CODEC = Key.CODEC.listOf().xmap(ValueTrack::new, ValueTrack::keys);

    /** A single time-value sample plus the easing used to ease into the next key. */
    public record Key(float time, float value, Easing easing) {
        public static final Codec<Key> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.fieldOf("time").forGetter(Key::time),
                Codec.FLOAT.fieldOf("value").forGetter(Key::value),
                Easings.CODEC.optionalFieldOf("easing", Easing.LINEAR).forGetter(Key::easing)
        ).apply(i, Key::new));
    }

    /** A channel stuck at one value for the whole take — it never varies, so only a single key is anchored. */
    public static ValueTrack constant(float value) {
        return new ValueTrack(List.of(new Key(0.0f, value, Easing.LINEAR)));
    }

    /** A channel built from flat {@code time, value} pairs, each eased into with {@link Easing#SINE_IN_OUT}. */
    public static ValueTrack of(float... timeValuePairs) {
        // An odd count is rejected. An empty array yields a track with no keys, which evaluates to
        // 0.
        if (timeValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("Times and values come in pairs");
        }
        List<Key> keys = new ArrayList<>();
        for (int i = 0; i < timeValuePairs.length; i += 2) {
            keys.add(new Key(timeValuePairs[i], timeValuePairs[i + 1], Easing.SINE_IN_OUT));
        }
        return new ValueTrack(keys);
    }

    /**
     * Every construction path, including the codec, then() and of(), passes through here. Keys are
     * therefore always stored sorted by time in an immutable list, which at() relies on. The sort
     * is stable, so keys sharing a time keep their insertion order.
     */
    public ValueTrack {
        List<Key> sorted = new ArrayList<>(keys);
        sorted.sort(Comparator.comparingDouble(Key::time));
        keys = List.copyOf(sorted);
    }

    /**
     * Appends a key landing at {@code time} with {@code value}, easing into it with {@link
     * Easing#SINE_IN_OUT}. The resulting channel is re-sorted by time on construction.
     */
    public ValueTrack then(float time, float value) {
        return then(time, value, Easing.SINE_IN_OUT);
    }

    /** Appends a key at {@code time} landing at {@code value}, easing into it with {@code easing}. */
    public ValueTrack then(float time, float value, Easing easing) {
        List<Key> keys = new ArrayList<>(this.keys);
        keys.add(new Key(time, value, easing));
        return new ValueTrack(keys);
    }

    /** {@code true} when the channel carries no keys at all, and so always evaluates to {@code 0}. */
    public boolean isEmpty() {
        return this.keys.isEmpty();
    }

    /**
     * Evaluates the curve at {@code time}: the first key's value before it starts, the last key's
     * value after it ends, and an eased lerp between the two keys straddling {@code time} otherwise.
     */
    public float at(float time) {
        int n = this.keys.size();
        if (n == 0) {
            return 0.0f;
        }
        Key first = this.keys.getFirst();
        // With a single key, every time lands here or at the final return, so the track is
        // constant.
        if (time <= first.time) {
            return first.value;
        }
        for (int i = 1; i < n; i++) {
            Key to = this.keys.get(i);
            if (time < to.time) {
                Key from = this.keys.get(i - 1);
                // Here from.time <= time < to.time, so the divisor is positive even when keys
                // share a time, and alpha lies in [0, 1). Example: from at 2, to at 4, time 3
                // gives alpha 0.5.
                float alpha = (time - from.time) / (to.time - from.time);
                // The easing comes from the destination key, so it shapes the segment arriving at
                // that key. The first key's easing is never used.
                return Mth.lerp(to.easing.apply(alpha), from.value, to.value);
            }
        }
        // Reached only when time is at or past the last key's time.
        return this.keys.getLast().value;
    }
}
