/*
 * Checks that armature models load with their joint tree, that an Animator poses joints from a
 * motion as time advances, and that a server-side ArmatureControl call reaches the client animator
 * of the same player. The play helper moves the animator to clock 0, starts the motion and then
 * steps the clock in eighth-second increments, returning the last frame. Poses are read both as
 * joint rotations in degrees and as world positions of named points.
 */
package net.lannetra.coolcatcanvas.api.client.armature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lannetra.coolcatcanvas.api.armature.ArmatureControl;
import net.lannetra.coolcatcanvas.api.armature.Motion;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureInstances;
import net.lannetra.example.ExampleHost;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class ArmatureTest {
    /** Plays {@code motion} and returns the frame {@code seconds} into it. */
    private static ArmatureFrame play(Animator animator, Motion motion, double seconds) {
        // The clock is moved to 0 before play, so the motion starts at time 0 and each later clock
        // value counts seconds into it.
        animator.update(0, 1f, new Matrix4f());
        animator.play(motion);
        ArmatureFrame frame = null;
        // For seconds = 0.5 the loop updates at 0.125, 0.25, 0.375 and 0.5, which is four frames.
        // The 1e-9 slack lets the final step count even if the sum drifts. Any seconds below 0.125
        // runs no update and returns null.
        for (double clock = 0.125; clock <= seconds + 1e-9; clock += 0.125) {
            frame = animator.update(clock, 1f, new Matrix4f());
        }
        return frame;
    }

    @Test
    void modelFilesPoseTheirJointsAndTheServerDrivesTheClientsAnimator() {
        ExampleHost host = ExampleHost.start(null);

        // A Bedrock geometry with its animation file: the arm waves 0→90° about its pivot (0, 8, 0).
        BakedArmature rig = Armature.of("armature_test", "rig").get();
        assertEquals(2, rig.jointCount());
        // The arm's parent index resolves back to the body joint, so the hierarchy survives
        // loading.
        assertEquals("body", rig.joint(rig.joint("arm").parent()).name());
        Animator waving = new Animator(Armature.of("armature_test", "rig"), new Object());
        ArmatureFrame frame = play(waving, Motion.once("wave").fade(0), 0.5);
        // Halfway through a 0→90° wave over one second, the arm is at 45° about x.
        assertEquals(45, waving.pose().rotation("arm")[0], 1e-3);
        Vector3f hand = frame.worldPosition("hand");
        assertEquals(0, hand.x, 1e-3);
        // The hand is 6 px from the pivot at y 8. Turned 45° about x, it sits at y = 8 + 6·cos45°
        // ≈ 12.24 and z = −6·sin45° ≈ −4.24, with x unchanged.
        assertEquals(8 + 6 * Math.cos(Math.PI / 4), hand.y, 1e-3);
        assertEquals(-6 * Math.sin(Math.PI / 4), hand.z, 1e-3);

        // A Blockbench model: the lid turns to -60° over a second.
        BakedArmature crate = Armature.of("armature_test", "crate").get();
        assertEquals("crate", crate.joint(crate.joint("lid").parent()).name());
        Animator opening = new Animator(Armature.of("armature_test", "crate"), new Object());
        play(opening, Motion.once("open").fade(0), 0.5);
        // Half a second into a one-second turn to −60°, the lid is at −30°.
        assertEquals(-30, opening.pose().rotation("lid")[0], 1e-3);

        // The server's ArmatureControl reaches the animator of the same entity on the client.
        Animator client = ArmatureInstances.get(host.player, Armature.of("armature_test", "rig"), animator -> {});
        ArmatureControl.play(host.serverPlayer, "base", Motion.loop("lift").fade(0));
        ArmatureControl.setVariable(host.serverPlayer, "tilt", 3);
        // One tick is enough to carry both the play and the variable to the client.
        host.tick(1);
        assertTrue(client.isPlaying("lift"));
        assertEquals(3, client.variable("tilt"));
        // Animators.of returns the very instance ArmatureInstances created for the player, not a
        // second animator.
        assertSame(client, Animators.of(host.player));

    }
}
