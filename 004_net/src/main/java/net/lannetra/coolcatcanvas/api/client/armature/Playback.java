/*
 * Tracks one motion's playback of one clip: play position, start and loop delays, loop counting,
 * and the fade-in and fade-out weights used when blending it with others. Each frame the owner
 * calls advance, which moves the position, wraps or bounces it according to the loop mode, and
 * passes every crossed clip event to an EventSink, then reads blendWeight. A fade-out is started
 * once with startFadeOut and is done when fadedOut turns true.
 */
package net.lannetra.coolcatcanvas.api.client.armature;

import net.lannetra.coolcatcanvas.api.armature.LoopMode;
import net.lannetra.coolcatcanvas.api.armature.Motion;
import net.lannetra.coolcatcanvas.api.armature.Transition;
import net.lannetra.coolcatcanvas.api.client.armature.molang.MolangExpr;
import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.coolcatcanvas.internal.client.armature.anim.ClipSource;

/**
 * A motion paired with the clip that currently implements it.
 */
final class Playback {
    final Motion motion;
    final LoopMode loop;
    Clip clip;
    double time;
    double delay;
    int loops;
    /**
     * Either 1 or -1; multiplied into the step so ping-pong travels backwards after each bounce at
     * the far end.
     */
    int direction = 1; // ping-pong
    boolean finished;

    // Fade state: a ramp-up into this motion, and an optional fade-out out of it.
    final Transition transition;
    float fadeIn;
    float fadeInElapsed;
    Easing inEasing;
    boolean fadingOut;
    float fadeOut;
    float fadeOutElapsed;
    Easing outEasing;
    boolean frozen;        // exit transition mode 'freeze': hold the final pose
    float weightAtFadeOut; // snapshot so a mid-ramp-in drop still fades smoothly
    float weight;

    Playback(Motion motion, Clip clip, Transition transition) {
        this.motion = motion;
        this.clip = clip;
        this.loop = motion.loop() != null ? motion.loop() : clip.loop();
        // Start position is the motion's startAt clamped into [0, clip length]; a reversed motion
        // with no explicit start begins at the clip's end instead.
        this.time = Math.max(0f, Math.min(motion.startAt(), clip.length()));
        if (motion.speed() < 0f && motion.startAt() <= 0f) {
            this.time = clip.length();
        }
        this.delay = clip.startDelay();
        this.transition = transition;
        // A transition that does not blend gets zero fade-in, so blendWeight is immediately full.
        this.fadeIn = transition.blends() ? transition.duration() : 0f;
        this.inEasing = transition.easing();
        this.outEasing = transition.easing();
    }

    float blendWeight() {
        float w;
        if (fadingOut) {
            // Zero duration counts as complete. A fade-out starts from the snapshot weight, so
            // dropping a motion halfway through its fade-in (weight 0.5) falls from 0.5, not from
            // 1.
            float t = fadeOut <= 0f ? 1f : Math.min(1f, fadeOutElapsed / fadeOut);
            w = weightAtFadeOut * (1f - outEasing.apply(t));
        } else {
            float t = fadeIn <= 0f ? 1f : Math.min(1f, fadeInElapsed / fadeIn);
            w = inEasing.apply(t);
        }
        return Math.max(0f, Math.min(1f, w));
    }

    boolean fadedOut() {
        return fadingOut && fadeOutElapsed >= fadeOut;
    }

    void startFadeOut(float duration) {
        startFadeOut(duration, outEasing, false);
    }

    void startFadeOut(Transition in) {
        startFadeOut(in.blends() ? in.duration() : 0f, in.easing(), in.mode() == Transition.Mode.FREEZE);
    }

    private void startFadeOut(float duration, Easing easing, boolean freeze) {
        // Repeated requests are ignored so the first snapshot and duration stay in effect.
        if (fadingOut) {
            return;
        }
        this.weightAtFadeOut = blendWeight();
        this.fadingOut = true;
        this.fadeOut = duration;
        this.fadeOutElapsed = 0f;
        this.outEasing = easing;
        this.frozen = freeze;
    }

    float leaveTime() {
        // A negative fadeOutAsked means none was asked, so leaving reuses the entry fade time.
        return motion.fadeOutAsked() >= 0f ? motion.fadeOutAsked() : fadeIn;
    }

    /**
     * Advances this playback by {@code dt} seconds. Returns whether it
     * finished this step. Events crossed are sent through {@code events}.
     */
    boolean advance(double dt, ArmatureContext ctx, float layerSpeed, EventSink events) {
        // Fade clocks run before the finished/frozen check, so a held or frozen pose still fades
        // out.
        if (fadingOut) {
            fadeOutElapsed += (float) dt;
        } else {
            fadeInElapsed += (float) dt;
        }
        if (finished || frozen) {
            return false;
        }
        double speed = motion.speed() * layerSpeed;
        if (delay > 0d) {
            // The delay is consumed at the playback's speed. Any overshoot is converted back into
            // seconds of motion: delay 0.2, dt 0.5, speed 1 leaves delay -0.3, so the clip moves
            // 0.3 s.
            delay -= dt * Math.abs(speed);
            if (delay > 0d) {
                return false;
            }
            dt = -delay / Math.max(1.0E-6, Math.abs(speed));
            delay = 0d;
        }
        double length = clip.length();
        double from = time;
        double to;
        MolangExpr expr = clip.animTimeUpdate();
        // A Molang time expression replaces the normal step; it gets the current time and length
        // and returns the new time directly.
        if (expr != null) {
            ctx.setAnim(time, length);
            to = expr.eval(ctx);
        } else {
            to = from + dt * speed * direction;
        }
        boolean forward = to >= from;
        switch (loop) {
            case ONCE, HOLD -> {
                // The lower edge only ends playback when moving backwards, so a motion sitting at
                // 0 is not finished.
                if (to >= length || to <= 0d && !forward) {
                    // Crossing either edge counts as "reached".
                    double end = forward ? length : 0d;
                    fire(from, end, true, events);
                    this.time = end;
                    finished = true;
                    return true;
                }
                fire(from, to, false, events);
            }
            case LOOP -> {
                if (length <= 0d) {
                    time = 0d;
                    return false;
                }
                // Each wrap fires events up to the end inclusive and then carries the overshoot:
                // length 2, time 1.5, step 1 gives to 2.5, which becomes 0.5. A repeat of 0 or
                // less loops forever.
                if (forward) {
                    while (to >= length) {
                        fire(from, length, true, events);
                        to -= length;
                        from = 0d;
                        if (++loops >= motion.repeat() && motion.repeat() > 0) {
                            time = length;
                            finished = true;
                            return true;
                        }
                        // With a loop delay the overshoot is dropped and the next pass restarts
                        // from 0 after the wait.
                        if (clip.loopDelay() > 0f) {
                            delay = clip.loopDelay();
                            to = 0d;
                            break;
                        }
                    }
                } else {
                    while (to < 0d) {
                        fire(from, 0d, true, events);
                        to += length;
                        from = length;
                        if (++loops >= motion.repeat() && motion.repeat() > 0) {
                            time = 0d;
                            finished = true;
                            return true;
                        }
                    }
                }
                fire(from, to, false, events);
            }
            case PING_PONG -> {
                if (length <= 0d) {
                    time = 0d;
                    return false;
                }
                if (to >= length) {
                    fire(from, length, true, events);
                    from = length;
                    // Overshoot past the end is reflected: length 2, to 2.5 becomes 1.5, now
                    // heading back.
                    to = Math.max(0d, 2d * length - to);
                    direction = -direction;
                } else if (to <= 0d && !forward) {
                    fire(from, 0d, true, events);
                    from = 0d;
                    to = Math.min(length, -to);
                    direction = -direction;
                    // Only the bounce at 0 counts a loop, so one repeat is one full out-and-back.
                    if (++loops >= motion.repeat() && motion.repeat() > 0) {
                        time = 0d;
                        finished = true;
                        return true;
                    }
                }
                fire(from, to, false, events);
            }
        }
        time = to;
        return false;
    }

    private void fire(double from, double to, boolean inclusiveEnd, EventSink events) {
        ClipSource.Event[] evs = clip.events();
        // The range is half-open in the direction of travel, and the far end is included only on
        // an edge hit. An event exactly on a boundary therefore fires once rather than in two
        // consecutive steps.
        if (evs.length == 0 || from == to && !inclusiveEnd) {
            return;
        }
        double lo = Math.min(from, to);
        double hi = Math.max(from, to);
        boolean forward = to >= from;
        for (ClipSource.Event e : evs) {
            double et = e.time();
            boolean inside = forward
                    ? et >= lo && (et < hi || inclusiveEnd && et == hi)
                    : et <= hi && (et > lo || inclusiveEnd && et == lo);
            if (inside) {
                events.fire(this, e);
            }
        }
    }

    @FunctionalInterface
    interface EventSink {
        void fire(Playback playback, ClipSource.Event event);
    }
}
