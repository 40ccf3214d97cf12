package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.lannetra.coolcatcanvas.api.armature.LoopMode;
import net.lannetra.coolcatcanvas.api.armature.Motion;
import net.lannetra.coolcatcanvas.api.armature.Transition;
import net.lannetra.coolcatcanvas.internal.client.armature.anim.ClipSource;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * A layer of animation within an {@link Animator}.
 *
 * <ul>
 *   <li>Base layer (full mask) for the game state.</li>
 *   <li>Override layer (upper-body mask) for what the player is holding.</li>
 *   <li>Additive layer for a flinch, gesture, etc.</li>
 * </ul>
 *
 * <p>Plays one {@link Motion} at a time but keeps several outgoing clips
 * alive while they fade out, so new clips fade in over more than one
 * previous pose.</p>
 */
public final class AnimLayer {

    /**
     * Shared by every layer on every thread, hence the lock in warnOnce. Each distinct message is
     * logged once per run, and the set keeps every message it has seen.
     */
    private static final Set<String> WARNED = new HashSet<>();

    private final String name;
    private final Animator animator;

    private LayerBlend blend = LayerBlend.OVERRIDE;
    private JointMask mask = JointMask.all();
    private float weight = 1f;

    /** Target weight while fading. */
    private float targetWeight = 1f;
    /** Weight change per second toward {@link #targetWeight}. */
    private float weightRate;
    /** Speed of this layer only, against {@link Animator#update}. */
    private float speed = 1f;

    @Nullable
    private Function<ArmatureContext, @Nullable Motion> driver;
    private boolean manual;

    @Nullable
    private Transition transition;
    @Nullable
    private TransitionRule rule;
    private final List<PairRule> pairs = new ArrayList<>();
    private boolean transitions = true;

    @Nullable
    private Playback current;
    private final List<Playback> fading = new ArrayList<>();

    AnimLayer(String name, Animator animator) {
        this.name = name;
        this.animator = animator;
    }

    /// Fluent configuration.

    public String name() { return this.name; }

    public AnimLayer blend(LayerBlend blend) { this.blend = blend; return this; }

    public AnimLayer mask(JointMask mask) { this.mask = mask; return this; }

    public AnimLayer weight(float weight) {
        // Sets the weight and the fade target together, and a zero rate cancels any fade in
        // progress.
        this.weight = this.targetWeight = Mth.clamp(weight, 0f, 1f);
        this.weightRate = 0f;
        return this;
    }

    /**
     * Fades the layer's weight toward {@code weight}. Zero {@code seconds}
     * sets it directly.
     */
    public AnimLayer fadeWeight(float weight, float seconds) {
        this.targetWeight = Mth.clamp(weight, 0f, 1f);
        // The rate is per second and measured from the current weight, so a fade from 0.2 to 1
        // over 0.4 seconds moves 2 per second. A negative duration counts as zero.
        this.weightRate = seconds <= 0f ? 0f : Math.abs(this.targetWeight - this.weight) / seconds;
        if (seconds <= 0f) this.weight = this.targetWeight;
        return this;
    }

    public float weight() { return this.weight; }

    /** Speed of this layer only, relative to the {@link Animator}'s rate. */
    public AnimLayer speed(float speed) { this.speed = speed; return this; }

    /**
     * Each tick, plays {@code driver}'s motion and restarts when it returns
     * something different. Return null to stop.
     */
    public AnimLayer drive(Function<ArmatureContext, @Nullable Motion> driver) {
        this.driver = driver; return this;
    }

    /// Transition overrides

    public AnimLayer transition(Transition transition) { this.transition = transition; return this; }

    public AnimLayer transition(String from, String to, Transition transition) {
        this.pairs.add(new PairRule(from, to, transition));
        return this;
    }

    public AnimLayer transitions(TransitionRule rule) { this.rule = rule; return this; }

    public AnimLayer transitions(boolean enabled) { this.transitions = enabled; return this; }

    public boolean transitionsEnabled() { return this.transitions; }

    /// The resolver: motion override, then {@link TransitionRule}, then
    /// specific rules, then layer default, then animator default.
    /// {@link Transition#CUT} when transitions are switched off.
    public Transition transitionTo(Motion motion) {
        if (!this.transitions || !this.animator.transitionsEnabled()) return Transition.CUT;
        if (motion.transition() != null) return motion.transition();

        // Only a playing clip counts as the source; a fading one does not.
        String from = this.current == null || this.current.fadingOut ? null : this.current.clip.name();
        if (this.rule != null) {
            Transition chosen = this.rule.choose(from, motion, this.animator.context());
            if (chosen != null) return chosen;
        }
        PairRule best = null;
        int bestScore = 0;
        for (PairRule rule : this.pairs) {
            int score = rule.score(from, motion.clip());
            // Only a matching rule counts. With ">=", the rule added last wins a tie.
            if (score > 0 && score >= bestScore) { best = rule; bestScore = score; }
        }
        if (best != null) return best.transition;
        if (this.transition != null) return this.transition;
        return this.animator.defaultTransition();
    }

    private record PairRule(String from, String to, Transition transition) {
        int score(@Nullable String fromClip, String toClip) {
            boolean anyFrom = this.from.equals("*");
            boolean anyTo = this.to.equals("*");
            if (!anyFrom && !this.from.equals(fromClip)) return 0;
            if (!anyTo && !this.to.equals(toClip)) return 0;
            // Scores are 4 for an exact source and target, 3 for an exact source only, 2 for an
            // exact target only and 1 for "*" to "*". An exact source outranks an exact target. A
            // null source is matched only by "*".
            return 1 + (anyFrom ? 0 : 2) + (anyTo ? 0 : 1);
        }
    }

    /// Playback control.
    public AnimLayer play(Motion motion) {
        // Manual play pauses the driver until the clip ends or stop() is called.
        boolean wasManual = this.manual;
        this.manual = true;
        if (this.current != null && !this.current.finished && !this.current.fadingOut
                && this.current.motion.sameAs(motion) && !motion.restarts()) {
            return this; // already playing this motion, so it isn't restarted
        }
        Playback before = this.current;
        start(motion);
        // The clip was missing, so the driver keeps control as it had before.
        if (this.current == before) this.manual = wasManual; // nothing new started
        return this;
    }

    public AnimLayer play(String clip) { return play(Motion.of(clip)); }

    /** Stops over the current clip's leave time, or the default fade. */
    public AnimLayer stop() { return stop(this.current != null ? leaveTime(this.current) : Motion.DEFAULT_FADE); }

    /** Stops over {@code fadeSeconds}. Zero is a hard cut. */
    public AnimLayer stop(float fadeSeconds) {
        // Clearing the manual flag lets the driver take over on the next tick.
        this.manual = false;
        if (this.current != null) {
            this.current.startFadeOut(fadeSeconds);
            this.fading.add(this.current);
            this.current = null;
        }
        return this;
    }

    /// Query

    public boolean isPlaying() { return this.current != null && !this.current.finished; }

    public boolean isPlaying(String clip) {
        return isPlaying() && this.current.clip.name().equals(clip);
    }

    @Nullable
    public String clip() { return this.current == null ? null : this.current.clip.name(); }

    public float time() { return this.current == null ? 0f : (float) this.current.time; }

    public float progress() {
        // A zero-length clip reports 0 rather than dividing by zero.
        return this.current == null || this.current.clip.length() <= 0f ? 0f
                : (float) (this.current.time / this.current.clip.length());
    }

    private void start(Motion motion) {
        BakedArmature armature = this.animator.armatureData();
        Clip clip = armature.clip(motion.clip());
        if (clip == null) {
            if (!armature.isEmpty()) { // an empty armature fails silently
                warnOnce("Armature " + armature.id() + " has no clip named \""
                        + motion.clip() + "\" (layer " + this.name + ")");
            }
            return;
        }
        // This must run while the old clip is still current, because transitionTo takes its source
        // from the current clip.
        Transition transition = transitionTo(motion);
        if (this.current != null) {
            // The old clip fades out through the chosen transition
            this.current.startFadeOut(transition);
            this.fading.add(this.current);
        }
        // A transition that doesn't blend drops every outgoing clip
        if (!transition.blends()) this.fading.clear();
        this.current = new Playback(motion, clip, transition);
    }

    /// Per-tick work

    /** Advances clocks, fires events, ends the manual-play window. */
    void update(double deltaTime, ArmatureContext context) {
        // A weight fade, stepped at the weight's own rate.
        if (this.weight != this.targetWeight) {
            // Each step is clamped at the target, so the fade never overshoots. At 2 per second
            // and 0.05 s the step is 0.1.
            float step = this.weightRate * (float) deltaTime;
            this.weight = this.weight < this.targetWeight
                    ? Math.min(this.targetWeight, this.weight + step)
                    : Math.max(this.targetWeight, this.weight - step);
        }

        // The driver is polled only while no manual play is active.
        if (this.driver != null && !this.manual) follow(context);

        Playback playing = this.current;
        if (playing != null && playing.advance(deltaTime, context, this.speed, this::fire)) {
            Motion next = playing.motion.next();
            if (next != null) {
                start(next);
            } else if (playing.loop != LoopMode.HOLD) { // a held clip stays on its last pose
                this.manual = false;
                // Hand back to the driver once the clip ends
                if (this.driver != null) follow(context);
                // If follow() started a different clip, that clip is kept instead of being faded
                // out.
                if (this.current == playing) stop(leaveTime(playing));
            }
        }

        // Iterating backwards lets entries be removed by index without skipping any.
        for (int i = this.fading.size() - 1; i >= 0; i--) {
            Playback fading = this.fading.get(i);
            // Outgoing clips still advance, but their events are dropped.
            fading.advance(deltaTime, context, this.speed, (playback, event) -> {});
            if (fading.fadedOut()) this.fading.remove(i);
        }
    }

    private void follow(ArmatureContext context) {
        Motion wanted = this.driver.apply(context);
        // A null motion stops the current clip and hands control back to the driver.
        if (wanted == null) {
            if (this.current != null) stop(leaveTime(this.current));
            this.manual = false;
        } else if (this.current == null || this.current.fadingOut
                || !this.current.motion.sameAs(wanted)
                || (this.current.finished && wanted.loop() != LoopMode.HOLD
                && this.current.loop != LoopMode.HOLD)) {
            // restarts() is only honoured by play(); this runs every tick.
            start(wanted);
        }
    }

    /** The blend a leaving clip actually needs, or a cut when blends are off. */
    private float leaveTime(Playback playback) {
        // Zero means a hard cut when transitions are off for this layer or for the whole animator.
        return this.transitions && this.animator.transitionsEnabled() ? playback.leaveTime() : 0f;
    }

    private void fire(Playback playback, ClipSource.Event event) {
        this.animator.fire(this, playback, event);
    }

    /// Rebinding

    /**
     * Re-resolves playback against a re-baked armature, matched by clip name.
     * A clip the new bundle lacks ends.
     */
    void rebind(BakedArmature armature) {
        if (this.current != null) {
            Clip clip = armature.clip(this.current.clip.name());
            // A missing clip ends the current playback at once, with no fade.
            if (clip == null) this.current = null;
            else this.current.clip = clip;
        }
        this.fading.removeIf(playback -> {
            Clip clip = armature.clip(playback.clip.name());
            if (clip != null) playback.clip = clip;
            return clip == null;
        });
    }

    /// Blending

    /**
     * Blends every clip this layer is playing, outgoing ones included, into
     * the pose. Normalized so mixing never exceeds one; the layer weight and
     * per-joint {@link JointMask} then scale how much the layer contributes.
     */
    void apply(ArmaturePose pose, ArmatureContext context,
               float[] value, float[] cover, float[] sample) {
        if (this.weight <= 0f) return;
        if (this.current == null && this.fading.isEmpty()) return;
        int n = pose.armature.jointCount();
        if (n == 0) return;

        // The scratch buffers are shared across layers and may be longer than needed, so only the
        // first n joints are cleared. Each joint gets 12 value slots (rotation 0-2, position 3-5,
        // scale 6-8, bend 9-10) and 4 cover slots in the same channel order.
        Arrays.fill(value, 0, n * 12, 0f);
        Arrays.fill(cover, 0, n * 4, 0f);

        // Weights are summed first so the normalization factor is known.
        float total = 0f;
        for (Playback playback : this.fading) {
            playback.weight = playback.blendWeight();
            total += playback.weight;
        }
        if (this.current != null) {
            this.current.weight = this.current.blendWeight();
            total += this.current.weight;
        }
        // Totals above one are scaled down, so 0.6 plus 0.8 becomes about 0.43 plus 0.57. Totals
        // of one or less are left as they are, so a partial fade leaves the pose partly uncovered.
        float normal = total > 1f ? 1f / total : 1f;
        boolean[] mask = this.mask.resolve(pose.armature);

        // The extra final step picks the current clip, so it is blended after every outgoing one.
        for (int i = 0; i <= this.fading.size(); i++) {
            Playback playback = i < this.fading.size() ? this.fading.get(i) : this.current;
            if (playback == null) continue;
            float w = playback.weight * normal;
            // The clip's blend-weight script reads the clip's own time.
            if (playback.clip.blendWeight() != null) {
                context.setAnim(playback.time, playback.clip.length());
                w *= Mth.clamp(playback.clip.blendWeight().evalFloat(context), 0f, 1f);
            }
            // A clip whose joint count differs from the armature's adds nothing.
            if (w <= 0f || playback.clip.jointCount() != n) continue;
            // Channel sampling reads the clip's time from the context, so the context is set even
            // when no blend-weight script exists.
            context.setAnim(playback.time, playback.clip.length());
            for (int j = 0; j < n; j++) {
                // Masked-off joints gather no cover, so the fold below leaves them untouched.
                if (!mask[j]) continue;
                ClipSource.Channels channels = playback.clip.channels(j);
                if (channels == null) continue;
                if (channels.rotation != null) {
                    channels.rotation.sample(playback.time, context, sample);
                    // Degrees to radians; X and Y are negated for the armature's space.
                    value[j * 12 + 0] += -sample[0] * Mth.DEG_TO_RAD * w;
                    value[j * 12 + 1] += -sample[1] * Mth.DEG_TO_RAD * w;
                    value[j * 12 + 2] += sample[2] * Mth.DEG_TO_RAD * w;
                    cover[j * 4 + 0] += w;
                }
                if (channels.position != null) {
                    channels.position.sample(playback.time, context, sample);
                    // X is negated for the armature's space.
                    value[j * 12 + 3] += -sample[0] * w;
                    value[j * 12 + 4] += sample[1] * w;
                    value[j * 12 + 5] += sample[2] * w;
                    cover[j * 4 + 1] += w;
                }
                if (channels.scale != null) {
                    channels.scale.sample(playback.time, context, sample);
                    value[j * 12 + 6] += sample[0] * w;
                    value[j * 12 + 7] += sample[1] * w;
                    value[j * 12 + 8] += sample[2] * w;
                    cover[j * 4 + 2] += w;
                }
                if (channels.bend != null) {
                    channels.bend.sample(playback.time, context, sample);
                    // Bend is given in degrees; convert to radians.
                    value[j * 12 + 9] += sample[0] * Mth.DEG_TO_RAD * w;
                    value[j * 12 + 10] += sample[1] * Mth.DEG_TO_RAD * w;
                    cover[j * 4 + 3] += w;
                }
            }
        }

        // Fold the blended result into the pose. The layer weight then scales
        // each contribution's share.
        float layerWeight = this.weight;
        boolean additive = this.blend == LayerBlend.ADDITIVE;
        for (int j = 0; j < n; j++) {
            for (int channel = 0; channel < 4; channel++) {
                float c = cover[j * 4 + channel];
                if (c <= 0f) continue;
                float[] target = channel == 0 ? pose.rotation : channel == 1 ? pose.position
                        : channel == 2 ? pose.scale : pose.bend;
                if (!additive) {
                    // Cover combines as 1 - (1 - a)(1 - b), so 0.5 on 0.5 gives 0.75. Additive
                    // layers never add cover.
                    pose.cover[j * 4 + channel] = 1f
                            - (1f - pose.cover[j * 4 + channel]) * (1f - Math.min(1f, c * layerWeight));
                }
                for (int axis = 0; axis < 3; axis++) {
                    float v = value[j * 12 + channel * 3 + axis];
                    int at = j * 3 + axis;
                    if (!additive) {
                        // The value is already weighted, so full cover at full layer weight
                        // replaces the target. At half cover, a target of 10 and a summed value of
                        // 5 give 10 * 0.5 + 5 = 10.
                        target[at] = target[at] * (1f - c * layerWeight) + v * layerWeight;
                    } else if (channel == 2) {
                        // Scale adds on as a factor. The difference v - c is the weighted
                        // deviation from 1, so one clip at scale 1.2 with weight 1 multiplies by
                        // 1.2, or by 1.1 at layer weight 0.5.
                        target[at] *= 1f + (v - c) * layerWeight;
                    } else {
                        target[at] += v * layerWeight;
                    }
                }
            }
        }
    }

    private static void warnOnce(String message) {
        synchronized (WARNED) {
            if (WARNED.add(message)) CoolCatCanvas.LOGGER.warn(message);
        }
    }
}
