/*
 * Plays clips of the test rig through animators that share one clock per test, and checks the
 * arm's rotation and offset to pin down loop modes, layer blending, transitions and timeline
 * events. `animator()` updates each new animator at the current clock, so animators made together
 * start in step. `advance` then moves the clock in eighth-second frames and updates every animator
 * given to it at the same times.
 */
package net.lannetra.coolcatcanvas.api.client.armature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.api.armature.Motion;
import net.lannetra.coolcatcanvas.api.armature.Transition;
import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.example.ExampleHost;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules an animator plays clips by, on the test rig (arm: wave 0→90° over 1 s, lift 0→4 up over 2 s, nod z = 2·tilt). */
class AnimatorTest {
    private static final Armature RIG = Armature.of("armature_test", "rig");
    private double clock;

    @BeforeAll
    static void start() {
        ExampleHost.start(null);
    }

    /**
     * This first update sets the animator's starting time, so clips played afterwards count their
     * time from the current clock.
     */
    private Animator animator() {
        Animator animator = new Animator(RIG, new Object());
        animator.update(clock, 1f, new Matrix4f());
        return animator;
    }

    /** Runs the animators side by side for {@code seconds}, in frames of 1/8 s. */
    private void advance(double seconds, Animator... animators) {
        // The 1e-9 slack stops rounding from adding a frame. For example, 1.25 s runs exactly 10
        // frames of 0.125.
        for (double done = 0; done < seconds - 1e-9; done += 0.125) {
            clock += 0.125;
            for (Animator animator : animators) animator.update(clock, 1f, new Matrix4f());
        }
    }

    private static float armX(Animator animator) {
        return animator.pose().rotation("arm")[0];
    }

    private static float armY(Animator animator) {
        float[] values = new float[ArmaturePose.VALUES];
        animator.pose().read(animator.pose().armature().jointIndex("arm"), values);
        // The arm's offset is read as the fifth of its joint's pose values.
        return values[4];
    }

    @Test
    void loopModesDecideWhatHappensAtTheClipsEnd() {
        Animator once = animator(), hold = animator(), pingPong = animator(), loop = animator(), twice = animator();
        once.play(Motion.once("wave").fade(0));
        hold.play(Motion.hold("wave").fade(0));
        pingPong.play(Motion.pingPong("wave").fade(0));
        loop.play(Motion.of("lift").fade(0));
        twice.play(Motion.loop("lift").repeat(1).fade(0));
        // After 1.25 s of the one-second wave, the once clip has ended and returned to 0, hold
        // stays at 90, and ping-pong is 0.25 s into its way back: 90 − 22.5 = 67.5.
        advance(1.25, once, hold, pingPong, loop, twice);
        assertEquals(0, armX(once), 1e-3);
        assertFalse(once.isPlaying("wave"));
        assertEquals(90, armX(hold), 1e-3);
        assertEquals(67.5, armX(pingPong), 1e-3);
        // At 2.5 s the looping two-second lift has wrapped to 0.5 s, which is 4 × 0.25 = 1. The
        // repeat-limited loop has stopped and is back at 0.
        advance(1.25, loop, twice);
        assertEquals(1, armY(loop), 1e-3);
        assertEquals(0, armY(twice), 1e-3);
    }

    @Test
    void layersBlendByWeightMaskAndMode() {
        Animator additive = animator(), masked = animator(), halved = animator();
        additive.play(Motion.once("wave").fade(0));
        additive.layer("extra").blend(LayerBlend.ADDITIVE).play(Motion.once("wave").fade(0));
        masked.layer("lower").mask(JointMask.all().except("arm")).play(Motion.once("wave").fade(0));
        halved.layer("half").weight(0.5f).play(Motion.once("wave").fade(0));
        advance(0.5, additive, masked, halved);
        // At 0.5 s each wave is at 45. Additive stacks two of them to get 90, the mask leaves the
        // arm at 0, and weight 0.5 gives 45 × 0.5 = 22.5.
        assertEquals(90, armX(additive), 1e-3);
        assertEquals(0, armX(masked), 1e-3);
        assertEquals(22.5, armX(halved), 1e-3);
    }

    @Test
    void transitionsCrossfadeOrCutByTheRuleThatApplies() {
        Animator faded = animator();
        faded.setVariable("tilt", 10);
        faded.play(Motion.hold("wave").fade(0));
        advance(1, faded);
        // Halfway through the one-second linear crossfade, the held 90 is weighted to 45, and the
        // nod's z of 2 × 10 = 20 is weighted to 10. After 1.25 s the crossfade is complete: x is 0
        // and z is 20.
        faded.play(Motion.hold("nod").transition(Transition.crossfade(1f, Easing.LINEAR)));
        advance(0.5, faded);
        assertEquals(45, armX(faded), 1e-3);
        assertEquals(10, faded.pose().rotation("arm")[2], 1e-3);
        advance(0.75, faded);
        assertEquals(0, armX(faded), 1e-3);
        assertEquals(20, faded.pose().rotation("arm")[2], 1e-3);

        Animator paired = animator();
        // The layer's wave-to-nod rule is a cut, so the nod takes over within one frame, even
        // though `Motion.of` does not set a fade.
        paired.layer(Animator.BASE).transition("wave", "nod", Transition.CUT);
        paired.play(Motion.hold("wave").fade(0));
        advance(1, paired);
        paired.play(Motion.of("nod"));
        advance(0.125, paired);
        assertEquals(0, armX(paired), 1e-3);

        // A clip that cannot be found does not stop the nod that is already playing.
        paired.play(Motion.of("no_such_clip"));
        assertTrue(paired.isPlaying("nod"));

        // A clip that cannot start leaves a driven layer to its driver.
        Animator driven = animator();
        driven.layer("driven").drive(context -> Motion.hold("wave").fade(0)).play(Motion.of("no_such_clip"));
        advance(1, driven);
        assertEquals(90, armX(driven), 1e-3);
    }

    @Test
    void timelineEventsFireOnceWhenCrossedAndRunTheirScript() {
        Animator animator = animator();
        List<ArmatureEvent> events = new ArrayList<>();
        animator.onEvent(events::add);
        animator.play(Motion.once("wave").fade(0));
        // Nothing has fired by 0.5 s. By 1 s, exactly one instruction event has fired, stamped at
        // 0.5, and its script has set `waved` to 1.
        advance(0.5, animator);
        assertTrue(events.isEmpty());
        advance(0.5, animator);
        assertEquals(1, events.size());
        assertEquals(ArmatureEvent.Kind.INSTRUCTION, events.get(0).kind());
        assertEquals("wave", events.get(0).clip());
        assertEquals(0.5f, events.get(0).time());
        assertEquals(1, animator.variable("waved"));
    }
}
