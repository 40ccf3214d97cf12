package net.lannetra.coolcatcanvas.api.cutscene;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.coolcatcanvas.api.utils.Easings;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A camera timeline: keyframes, the clock they run on, and everything that
 * accompanies the motion: subtitles, markers, letterboxing and fades.
 *
 * <p>Construction is checked up front:
 * <ul>
 *   <li>there must be at least one keyframe;</li>
 *   <li>keyframe times must strictly increase once sorted;</li>
 *   <li>the duration must be positive;</li>
 *   <li>the letterbox aspect can't be negative.</li>
 * </ul>
 *
 * <p>Segments are sampled either linearly or as cubic Hermite splines,
 * depending on each keyframe's {@link Interpolation}.
 */
public final class Cutscene {

    /**
     * 2.39:1, the default letterbox when the author asks for one without
     * naming it.
     */
    public static final float CINEMATIC_ASPECT = 2.39f;

    /** Default bars slide over 15 ticks, or a quarter of the cutscene if it's shorter. */
    private static final float DEFAULT_BARS_TICKS = 15f;

    /**
     * Duration is always written out, even when it came from the last keyframe, so a decoded
     * cutscene keeps its length. The colour is written with full alpha added, and the constructor
     * strips it again.
     */
    public static final Codec<Cutscene> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            CameraKeyframe.CODEC.listOf().fieldOf("keyframes").forGetter(Cutscene::keyframes),
            Codec.FLOAT.optionalFieldOf("duration")
                    .forGetter(cutscene -> Optional.of(cutscene.duration)),
            CutsceneAnchor.CODEC.optionalFieldOf("anchor", CutsceneAnchor.WORLD).forGetter(Cutscene::anchor),
            Codec.FLOAT.optionalFieldOf("letterbox", 0f).forGetter(Cutscene::letterbox),
            ValueTrack.CODEC.optionalFieldOf("bars", ValueTrack.EMPTY).forGetter(cutscene -> cutscene.bars),
            ValueTrack.CODEC.optionalFieldOf("fade", ValueTrack.EMPTY).forGetter(Cutscene::fade),
            ExtraCodecs.STRING_RGB_COLOR.optionalFieldOf("fade_color", 0xFF000000)
                    .forGetter(cutscene -> cutscene.fadeColor | 0xFF000000),
            CameraFocus.CODEC.listOf().optionalFieldOf("focus", List.of()).forGetter(Cutscene::focuses), Subtitle.CODEC.listOf().optionalFieldOf("subtitles", List.of())
                    .forGetter(Cutscene::subtitles),
            Marker.CODEC.listOf().optionalFieldOf("markers", List.of()).forGetter(Cutscene::markers),
            Codec.FLOAT.optionalFieldOf("blend_in", 0f).forGetter(Cutscene::blendIn),
            Codec.FLOAT.optionalFieldOf("blend_out", 0f).forGetter(Cutscene::blendOut),
            Codec.BOOL.optionalFieldOf("hide_hud", true).forGetter(Cutscene::hideHud),
            Codec.BOOL.optionalFieldOf("lock_input", true).forGetter(Cutscene::lockInput),
            Codec.BOOL.optionalFieldOf("skippable", true).forGetter(Cutscene::skippable),
            Codec.BOOL.optionalFieldOf("editable", true).forGetter(Cutscene::editable))
            .apply(instance, Cutscene::new));

    private final List<CameraKeyframe> keyframes;
    private final float duration;
    private final CutsceneAnchor anchor;

    /** Aspect ratio of the bars, or 0 for no bars. */
    private final float letterbox;
    /** 1 is fully closed, 0 is fully open. */
    private final ValueTrack bars;
    /** 1 is fully opaque, 0 is clear. */
    private final ValueTrack fade;
    private final int fadeColor;
    private final List<CameraFocus> focuses;

    private final List<Subtitle> subtitles;
    private final List<Marker> markers;

    /** Blend time at the start, clamped into the duration. */
    private final float blendIn;
    /** Blend time at the end, clamped into what the blend in leaves. */
    private final float blendOut;

    private final boolean hideHud;
    private final boolean lockInput;
    private final boolean skippable;
    private final boolean editable;

    /**
     * Heading and roll with the wrapping undone, so interpolation between
     * keyframes always takes the short way round.
     */
    private final float[] yaws;
    /**
     * yaws[i] and rolls[i] line up with keyframes.get(i) and can run past ±180.
     */
    private final float[] rolls;

    /**
     * A line of text shown during the cutscene.
     *
     * @param start    when the line appears
     * @param duration how long it stays up
     */
    public record Subtitle(float start, float duration, Component text) {

        /**
         * Subtitles keep the order they were given in, and nothing checks that they fall inside
         * the duration.
         */
        public static final Codec<Subtitle> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.FLOAT.fieldOf("start").forGetter(Subtitle::start),
                Codec.FLOAT.fieldOf("duration").forGetter(Subtitle::duration),
                ComponentSerialization.CODEC.fieldOf("text").forGetter(Subtitle::text))
                .apply(instance, Subtitle::new));

        public float end() {
            return start + duration;
        }
    }

    /**
     * Something that happens once as the camera passes, rather than over time.
     */
    public record Marker(float time, ResourceLocation id) {

        public static final Codec<Marker> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.FLOAT.fieldOf("time").forGetter(Marker::time),
                ResourceLocation.CODEC.fieldOf("id").forGetter(Marker::id))
                .apply(instance, Marker::new));
    }

    /**
     * The checks here cover both the codec and the builder, since both construct through this.
     */
    private Cutscene(
            List<CameraKeyframe> keyframes,
            Optional<Float> duration,
            CutsceneAnchor anchor,
            float letterbox,
            ValueTrack bars,
            ValueTrack fade,
            int fadeColor,
            List<CameraFocus> focuses,
            List<Subtitle> subtitles,
            List<Marker> markers,
            float blendIn,
            float blendOut,
            boolean hideHud,
            boolean lockInput,
            boolean skippable,
            boolean editable) {

        if (keyframes.isEmpty()) {
            throw new IllegalArgumentException("A cutscene needs at least one keyframe");
        }

        // Sort a copy so the caller's list is left alone. After sorting, equal neighbours are the
        // only way times can fail to increase.
        List<CameraKeyframe> sorted = new ArrayList<>(keyframes);
        sorted.sort(Comparator.comparingDouble(CameraKeyframe::time));
        for (int i = 1; i < sorted.size(); i++) {
            if (sorted.get(i).time() <= sorted.get(i - 1).time()) {
                throw new IllegalArgumentException("Two keyframes share the time " + sorted.get(i).time());
            }
        }
        this.keyframes = List.copyOf(sorted);

        // The negated test also rejects NaN, not just zero and negative values.
        this.duration = duration.orElse(sorted.getLast().time());
        if (!(this.duration > 0f)) {
            throw new IllegalArgumentException("A cutscene with one keyframe needs a duration");
        }

        this.anchor = anchor;

        if (letterbox < 0f) {
            throw new IllegalArgumentException("Letterbox aspect can't be negative: " + letterbox);
        }
        this.letterbox = letterbox;
        this.bars = bars;
        this.fade = fade;
        // Only RGB is kept. Alpha comes from the fade track, and the codec puts opaque alpha back
        // when writing.
        this.fadeColor = fadeColor & 0xFFFFFF;
        this.focuses = List.copyOf(focuses);

        this.subtitles = List.copyOf(subtitles);
        // Markers are sorted by time so they can be passed in order.
        List<Marker> ordered = new ArrayList<>(markers);
        ordered.sort(Comparator.comparingDouble(Marker::time));
        this.markers = List.copyOf(ordered);

        // Blends share the clock with the path, so neither can be longer than
        // the thing they belong to.
        this.blendIn = Mth.clamp(blendIn, 0f, this.duration);
        // Whatever the blend in leaves caps the blend out. With a duration of 100, a blend in of
        // 80 and a blend out of 40, the blend out becomes 20.
        this.blendOut = Mth.clamp(blendOut, 0f, this.duration - this.blendIn);

        this.hideHud = hideHud;
        this.lockInput = lockInput;
        this.skippable = skippable;
        this.editable = editable;

        int count = this.keyframes.size();
        this.yaws = new float[count];
        this.rolls = new float[count];
        // Each angle is the previous one plus the wrapped difference. A yaw of 170 followed by
        // -170 becomes 170 then 190, a 20° turn rather than 340°.
        yaws[0] = this.keyframes.getFirst().yaw();
        rolls[0] = this.keyframes.getFirst().roll();
        for (int i = 1; i < count; i++) {
            yaws[i] = yaws[i - 1] + Mth.wrapDegrees(this.keyframes.get(i).yaw() - this.keyframes.get(i - 1).yaw());
            rolls[i] = rolls[i - 1] + Mth.wrapDegrees(this.keyframes.get(i).roll() - this.keyframes.get(i - 1).roll());
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The duration copied here is the resolved one, so a rebuild treats it as explicit. Fade in
     * and out aren't copied, but the fade track already holds them.
     */
    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.keyframes.addAll(keyframes);
        builder.duration = duration;
        builder.anchor = anchor;
        builder.letterbox = letterbox;
        builder.bars = bars;
        builder.fade = fade;
        builder.fadeColor = fadeColor;
        builder.focuses.addAll(focuses);
        builder.subtitles.addAll(subtitles);
        builder.markers.addAll(markers);
        builder.blendIn = blendIn;
        builder.blendOut = blendOut;
        builder.hideHud = hideHud;
        builder.lockInput = lockInput;
        builder.skippable = skippable;
        builder.editable = editable;
        return builder;
    }

    public List<CameraKeyframe> keyframes() {
        return keyframes;
    }

    public float duration() {
        return duration;
    }

    public CutsceneAnchor anchor() {
        return anchor;
    }

    public float letterbox() {
        return letterbox;
    }

    public ValueTrack fade() {
        return fade;
    }

    public int fadeColor() {
        return fadeColor;
    }

    public List<CameraFocus> focuses() {
        return focuses;
    }

    public List<Subtitle> subtitles() {
        return subtitles;
    }

    public List<Marker> markers() {
        return markers;
    }

    public float blendIn() {
        return blendIn;
    }

    public float blendOut() {
        return blendOut;
    }

    public boolean hideHud() {
        return hideHud;
    }

    public boolean lockInput() {
        return lockInput;
    }

    public boolean skippable() {
        return skippable;
    }

    public boolean editable() {
        return editable;
    }

    /**
     * True when every ease on the timeline has a registered name, so the
     * cutscene can be written out.
     *
     * <p>An ease without a name works locally, but there is no string that
     * names it, so it can't be serialized.
     */
    public boolean isPortable() {
        for (CameraKeyframe keyframe : keyframes) {
            if (Easings.nameOf(keyframe.easing()) == null) {
                return false;
            }
        }
        for (ValueTrack.Key key : bars.keys()) {
            if (Easings.nameOf(key.easing()) == null) {
                return false;
            }
        }
        for (ValueTrack.Key key : fade.keys()) {
            if (Easings.nameOf(key.easing()) == null) {
                return false;
            }
        }
        return true;
    }

    // ==================== Sampling ====================

    /** Bar width at a time, in curve units. */
    public float barsAt(float time) {
        // No letterbox means no bars, even if a bars track was authored.
        if (letterbox <= 0f) {
            return 0f;
        }
        if (!bars.isEmpty()) {
            return Mth.clamp(bars.at(time), 0f, 1f);
        }

        // No track: slide in over the opening ticks and out over the closing
        // ones, eased.
        float slide = Math.min(DEFAULT_BARS_TICKS, duration / 4f);
        float in = Mth.clamp(time / slide, 0f, 1f);
        float out = Mth.clamp((duration - time) / slide, 0f, 1f);
        return Easing.SINE_IN_OUT.apply(Math.min(in, out));
    }

    /** Overlay opacity at a time, in curve units. */
    public float fadeAt(float time) {
        return Mth.clamp(fade.at(time), 0f, 1f);
    }

    public CameraPose poseAt(float time) {
        // 70 stands in for the player's FOV on keyframes that don't set one.
        return poseAt(time, 70f);
    }

    /**
     * Samples the path at a time.
     *
     * @param playerFov the FOV used by keyframes without their own value
     */
    public CameraPose poseAt(float time, float playerFov) {
        List<CameraKeyframe> keys = keyframes;
        int last = keys.size() - 1;
        // Outside the keyframes the pose holds the nearest end. A single keyframe is returned at
        // every time.
        if (time <= keys.getFirst().time()) {
            return poseOf(0, playerFov);
        }
        if (time >= keys.get(last).time()) {
            return poseOf(last, playerFov);
        }

        // This finds the first keyframe later than time. Both ends were handled above, so the
        // result lies in 1..last and from never goes below 0.
        int low = 1;
        int high = last;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (keys.get(middle).time() <= time) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        int to = low;
        int from = to - 1;

        CameraKeyframe a = keys.get(from);
        CameraKeyframe b = keys.get(to);

        // A cut holds the previous keyframe's pose until b's own time is reached.
        if (b.interpolation() == Interpolation.CUT) {
            return poseOf(from, playerFov);
        }

        // Keyframe times strictly increase, so span is always positive.
        float span = b.time() - a.time();
        float u = b.easing().apply((time - a.time()) / span);

        if (b.interpolation() == Interpolation.LINEAR) {
            return new CameraPose(
                    a.position().lerp(b.position(), u),
                    Mth.lerp(u, yaws[from], yaws[to]),
                    Mth.lerp(u, a.pitch(), b.pitch()),
                    Mth.lerp(u, rolls[from], rolls[to]),
                    Mth.lerp(u, fov(a, playerFov), fov(b, playerFov)));
        }

        // Cubic Hermite. The tangents are scaled by the segment's span, so
        // neighbouring segments of different lengths join at a matching speed.
        float h00 = (2f * u - 3f) * u * u + 1f;
        float h10 = ((u - 2f) * u + 1f) * u;
        float h01 = (3f - 2f * u) * u * u;
        float h11 = (u - 1f) * u * u;

        int before = from - 1;
        int after = to + 1;

        // How the segment before this one and the one after it are
        // interpolated decides the tangents at this segment's ends.
        Interpolation into = from > 0 ? a.interpolation() : Interpolation.CUT;
        Interpolation onward = to < last ? keys.get(after).interpolation() : Interpolation.CUT;
        float spanBefore = from > 0 ? a.time() - keys.get(before).time() : 0f;
        float spanAfter = to < last ? keys.get(after).time() - b.time() : 0f;

        // When there's no neighbour, the fallback values and spans are never read, because CUT
        // ignores them.
        Vec3 p0 = from > 0 ? keys.get(before).position() : a.position();
        Vec3 p3 = to < last ? keys.get(after).position() : b.position();

        double x = hermite(h00, h10, h01, h11, p0.x, a.position().x, b.position().x, p3.x, into, onward, spanBefore, span, spanAfter);
        double y = hermite(h00, h10, h01, h11, p0.y, a.position().y, b.position().y, p3.y, into, onward, spanBefore, span, spanAfter);
        double z = hermite(h00, h10, h01, h11, p0.z, a.position().z, b.position().z, p3.z, into, onward, spanBefore, span, spanAfter);

        float yaw = (float) hermite(h00, h10, h01, h11, from > 0 ? yaws[before] : 0.0, yaws[from], yaws[to], to < last ? yaws[after] : 0.0, into, onward, spanBefore, span, spanAfter);
        float pitch = (float) hermite(h00, h10, h01, h11, from > 0 ? keys.get(before).pitch() : 0.0, a.pitch(), b.pitch(), to < last ? keys.get(after).pitch() : 0.0, into, onward, spanBefore, span, spanAfter);
        float roll = (float) hermite(h00, h10, h01, h11, from > 0 ? rolls[before] : 0.0, rolls[from], rolls[to], to < last ? rolls[after] : 0.0, into, onward, spanBefore, span, spanAfter);
        float fov = (float) hermite(h00, h10, h01, h11, from > 0 ? fov(keys.get(before), playerFov) : 0.0, fov(a, playerFov), fov(b, playerFov), to < last ? fov(keys.get(after), playerFov) : 0.0, into, onward, spanBefore, span, spanAfter);

        // Pitch and FOV are clamped because splines can overshoot. Yaw and roll are left unclamped
        // because they are unwrapped.
        return new CameraPose(new Vec3(x, y, z), yaw, Mth.clamp(pitch, -90f, 90f), roll, Mth.clamp(fov, 1f, 170f));
    }

    private CameraPose poseOf(int index, float playerFov) {
        CameraKeyframe key = keyframes.get(index);
        return new CameraPose(key.position(), yaws[index], key.pitch(), rolls[index], fov(key, playerFov));
    }

    private static float fov(CameraKeyframe key, float playerFov) {
        return key.fov() > 0f ? key.fov() : playerFov;
    }

    /**
     * m1 and m2 are the tangents at v1 and v2, in units per whole segment. LINEAR takes the
     * neighbour's slope. SMOOTH takes a time-weighted central difference, so v0 = 0, v2 = 20,
     * spanBefore = 10 and span = 20 give m1 = 20 / 30 × 20 ≈ 13.3. CUT takes the chord, which
     * matches straight-line speed.
     */
    private static double hermite(float h00, float h10, float h01, float h11, double v0, double v1, double v2, double v3, Interpolation into, Interpolation onward, float spanBefore, float span, float spanAfter) {
        double chord = v2 - v1;
        double m1 = switch (into) {
            case LINEAR -> (v1 - v0) / spanBefore * span;
            case SMOOTH -> (v2 - v0) / (spanBefore + span) * span;
            case CUT -> chord;
        };
        double m2 = switch (onward) {
            case LINEAR -> (v3 - v2) / spanAfter * span;
            case SMOOTH -> (v3 - v1) / (span + spanAfter) * span;
            case CUT -> chord;
        };
        return h00 * v1 + h10 * m1 + h01 * v2 + h11 * m2;
    }

    public static final class Builder {

        private final List<CameraKeyframe> keyframes = new ArrayList<>();
        /**
         * Any duration that isn't positive counts as unset, and build falls back to the last
         * keyframe time.
         */
        private float duration = -1f;
        private CutsceneAnchor anchor = CutsceneAnchor.WORLD;
        private float letterbox;
        private ValueTrack bars = ValueTrack.EMPTY;
        private ValueTrack fade = ValueTrack.EMPTY;
        private float fadeIn;
        private float fadeOut;
        private int fadeColor;
        private final List<CameraFocus> focuses = new ArrayList<>();
        private final List<Subtitle> subtitles = new ArrayList<>();
        private final List<Marker> markers = new ArrayList<>();
        private float blendIn;
        private float blendOut;
        private boolean hideHud = true;
        private boolean lockInput = true;
        private boolean skippable = true;
        private boolean editable = true;

        private Builder() {
        }

        public Builder keyframe(float time, Vec3 position, float yaw, float pitch) {
            return keyframe(new CameraKeyframe(time, position, yaw, pitch));
        }

        public Builder keyframe(CameraKeyframe keyframe) {
            keyframes.add(keyframe);
            return this;
        }

        /**
         * This replaces every keyframe added so far.
         */
        public Builder keyframes(List<CameraKeyframe> keyframes) {
            this.keyframes.clear();
            this.keyframes.addAll(keyframes);
            return this;
        }

        /** Eases the segment into the last keyframe. */
        public Builder easing(Easing easing) {
            // This and the other setters below replace the most recently added keyframe, so they
            // must come after a keyframe call.
            return reshape(last().withEasing(easing));
        }

        /** Sets how the segment into the last keyframe is interpolated. */
        public Builder interpolation(Interpolation interpolation) {
            return reshape(last().withInterpolation(interpolation));
        }

        public Builder cut() {
            return interpolation(Interpolation.CUT);
        }

        /** Sets the roll of the last keyframe. */
        public Builder roll(float degrees) {
            return reshape(last().withRoll(degrees));
        }

        /** Sets the FOV of the last keyframe. */
        public Builder fov(float degrees) {
            return reshape(last().withFov(degrees));
        }

        private CameraKeyframe last() {
            if (keyframes.isEmpty()) {
                throw new IllegalStateException("Add a keyframe first");
            }
            return keyframes.getLast();
        }

        private Builder reshape(CameraKeyframe keyframe) {
            keyframes.set(keyframes.size() - 1, keyframe);
            return this;
        }

        public Builder duration(float ticks) {
            this.duration = ticks;
            return this;
        }

        public Builder anchor(CutsceneAnchor anchor) {
            this.anchor = anchor;
            return this;
        }

        /** Letterboxes to 2.39:1, revealed and hidden at the path's ends. */
        public Builder letterbox() {
            return letterbox(CINEMATIC_ASPECT);
        }

        public Builder letterbox(float aspect) {
            this.letterbox = aspect;
            return this;
        }

        /** Authors the bars directly. An empty track still opens and still closes. */
        public Builder bars(ValueTrack bars) {
            this.bars = bars;
            return this;
        }

        /** Fade in from the fade color over the opening ticks. */
        public Builder fadeIn(float ticks) {
            this.fadeIn = ticks;
            return this;
        }

        public Builder fadeOut(float ticks) {
            this.fadeOut = ticks;
            return this;
        }

        /**
         * Authors the overlay directly. A non-empty track takes the place of
         * {@link #fadeIn}/{@link #fadeOut}.
         */
        public Builder fade(ValueTrack fade) {
            this.fade = fade;
            return this;
        }

        public Builder fadeColor(int rgb) {
            this.fadeColor = rgb;
            return this;
        }

        public Builder focus(CameraFocus focus) {
            focuses.add(focus);
            return this;
        }

        /** Looks at a point for the whole shot. */
        public Builder lookAt(Vec3 point) {
            return focus(CameraFocus.onPoint(0f, CameraFocus.UNTIL_END, point));
        }

        public Builder subtitle(float start, float duration, Component text) {
            subtitles.add(new Subtitle(start, duration, text));
            return this;
        }

        public Builder marker(float time, ResourceLocation id) {
            markers.add(new Marker(time, id));
            return this;
        }

        /** Blend time at the start of the cutscene. */
        public Builder blendIn(float ticks) {
            this.blendIn = ticks;
            return this;
        }

        /** Blend time at the end of the cutscene. */
        public Builder blendOut(float ticks) {
            this.blendOut = ticks;
            return this;
        }

        public Builder hideHud(boolean hide) {
            this.hideHud = hide;
            return this;
        }

        public Builder lockInput(boolean lock) {
            this.lockInput = lock;
            return this;
        }

        public Builder skippable(boolean skippable) {
            this.skippable = skippable;
            return this;
        }

        public Builder editable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public Cutscene build() {
            if (keyframes.isEmpty()) {
                throw new IllegalArgumentException("A cutscene needs at least one keyframe");
            }

            // The length the fades are fitted into: the explicit duration if
            // set, otherwise the latest keyframe time.
            float lastTime = 0f;
            // Builder keyframes aren't sorted yet, so the latest time is found by scanning.
            // Starting at 0 means negative times never shorten the length.
            for (CameraKeyframe keyframe : keyframes) {
                lastTime = Math.max(lastTime, keyframe.time());
            }
            float length = duration > 0f ? duration : lastTime;

            ValueTrack fades = fade;
            // With a length of 100, a fade in of 20 and a fade out of 30, the keys are (0,1),
            // (20,0), (70,0) and (100,1). The fade out is capped by what the fade in leaves.
            if (fades.isEmpty() && (fadeIn > 0f || fadeOut > 0f)) {
                float in = Math.min(fadeIn, length);
                float out = Math.min(fadeOut, length - in);
                if (in > 0f) {
                    fades = fades.then(0f, 1f).then(in, 0f);
                } else {
                    // Explicitly clear at the start.
                    fades = fades.then(0f, 0f);
                }
                if (out > 0f) {
                    fades = fades.then(length - out, 0f).then(length, 1f);
                }
            }

            return new Cutscene(
                    keyframes,
                    duration > 0f ? Optional.of(duration) : Optional.empty(),
                    anchor,
                    letterbox,
                    bars,
                    fades,
                    fadeColor,
                    focuses,
                    subtitles,
                    markers,
                    blendIn,
                    blendOut,
                    hideHud,
                    lockInput,
                    skippable,
                    editable);
        }
    }
}
