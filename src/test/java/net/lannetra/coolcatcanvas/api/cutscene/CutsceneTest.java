/*
 * Drives cutscene playback through an ExampleHost, from a cutscene the server starts for a player
 * to one the client builds in code and one started by chat command. It also checks the rules the
 * cutscene builder enforces and how value tracks interpolate. The first test follows a cutscene
 * over 25 ticks, checking the camera pose while it plays, the ENDED event and the camera's return
 * to the player's eye once it ends. Tests that start a client cutscene stop it in a finally block,
 * so it ends even if an assertion fails.
 */
package net.lannetra.coolcatcanvas.api.cutscene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.cutscene.Cutscenes;
import net.lannetra.coolcatcanvas.api.event.v2.common.ServerCutsceneEvents;
import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.example.ExampleHost;
import net.minecraft.client.Camera;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CutsceneTest {
    /**
     * Id of the cutscene that the first and third tests play by id; the command test also uses
     * "nowhere", an id that has no cutscene.
     */
    private static final ResourceLocation FLYBY = ResourceLocation.fromNamespaceAndPath("canvas_test", "flyby");

    @Test
    void aJsonCutscenePlayedFromTheServerMovesTheCameraAlongItsPathAndEnds() {
        ExampleHost host = ExampleHost.start(null);
        List<CutsceneEndReason> ended = new ArrayList<>();
        // The listener ignores other ids, and the list keeps every reason in order, so the later
        // assertion demands exactly one FINISHED end.
        ServerCutsceneEvents.ENDED.register((player, id, reason) -> {
            if (id.equals(FLYBY)) ended.add(reason);
        });
        // play returns true once the cutscene is found, and watching then reports the id this
        // player is watching.
        assertTrue(CutsceneControl.play(host.serverPlayer, FLYBY));
        assertEquals(FLYBY, CutsceneControl.watching(host.serverPlayer));

        // A frame must be rendered after the ticks before the main camera takes the cutscene's
        // pose.
        host.tick(10);
        host.frame();
        Camera camera = host.minecraft.gameRenderer.getMainCamera();
        assertEquals(new Vec3(10, 80, 0), camera.getPosition());
        // From 170 to -170 the short way round: through 180, not 0.
        assertEquals(180f, camera.getYRot(), 1e-4f);

        // Twenty-five ticks in all end this cutscene, so ENDED has fired once with FINISHED and
        // watching has gone back to null.
        host.tick(15);
        assertEquals(List.of(CutsceneEndReason.FINISHED), ended);
        assertNull(CutsceneControl.watching(host.serverPlayer));
        host.frame();
        // The frame after the end puts the camera back at the player's eye.
        assertEquals(host.player.getEyePosition(1f), camera.getPosition());
    }

    @Test
    void aKeyframesFieldOfViewReachesTheView() {
        ExampleHost host = ExampleHost.start(null);
        // A single keyframe needs a duration, as the constructor test shows; here it holds a 30°
        // field of view for 20 ticks.
        Cutscenes.play(Cutscene.builder().keyframe(0, new Vec3(0, 80, 0), 0, 0).fov(30).duration(20).build());
        try {
            host.frame();
            Camera camera = host.minecraft.gameRenderer.getMainCamera();
            // The field of view the renderer reports for this frame is the keyframe's 30.
            assertEquals(30f, host.minecraft.gameRenderer.getFov(camera, 1f, true), 1e-4f);
        } finally {
            Cutscenes.stop();
        }
    }

    @Test
    void theTypedCommandPlaysAndStopsACutscene() {
        ExampleHost host = ExampleHost.start(null);
        host.chat("/coolcatcanvas cutscene play canvas_test:flyby");
        // The command plays the cutscene on this client, so Cutscenes.current carries its id.
        assertNotNull(Cutscenes.current());
        assertEquals(FLYBY, Cutscenes.current().id());
        host.chat("/coolcatcanvas cutscene stop");
        assertNull(Cutscenes.current());

        // An unknown id starts nothing and answers in chat with the message checked below.
        host.chat("/coolcatcanvas cutscene play canvas_test:nowhere");
        assertNull(Cutscenes.current());
        assertEquals("No cutscene with that id", host.player.shownMessages.getLast().getString());
    }

    @Test
    void theConstructorChecksKeyframesDurationAndLetterbox() {
        // Rejected in turn: no keyframes, two keyframes at the same time, one keyframe with no
        // duration, and a negative letterbox.
        assertThrows(IllegalArgumentException.class, () -> Cutscene.builder().build());
        assertThrows(IllegalArgumentException.class, () -> Cutscene.builder()
                .keyframe(5, Vec3.ZERO, 0, 0).keyframe(5, new Vec3(1, 0, 0), 0, 0).build());
        assertThrows(IllegalArgumentException.class, () -> Cutscene.builder().keyframe(0, Vec3.ZERO, 0, 0).build());
        assertThrows(IllegalArgumentException.class, () -> Cutscene.builder()
                .keyframe(0, Vec3.ZERO, 0, 0).duration(10).letterbox(-1).build());

        // Keyframes are sorted, and one keyframe with a duration holds still.
        Cutscene still = Cutscene.builder().keyframe(0, new Vec3(1, 2, 3), 0, 0).duration(10).build();
        assertEquals(new Vec3(1, 2, 3), still.poseAt(5).position());
        // Keyframes given out of order come back sorted, and with no duration set the duration
        // becomes the last keyframe's time, 10.
        Cutscene sorted = Cutscene.builder().keyframe(10, new Vec3(10, 0, 0), 0, 0).keyframe(0, Vec3.ZERO, 0, 0).build();
        assertEquals(0f, sorted.keyframes().getFirst().time());
        assertEquals(10f, sorted.duration());
    }

    @Test
    void blendsAreClampedIntoTheDurationAndFadesBecomeATrack() {
        // In a 20-tick cutscene a blend-in of 15 fits and is kept, while the blend-out is cut to
        // the 5 ticks left after it (20 - 15).
        Cutscene cutscene = Cutscene.builder().keyframe(0, Vec3.ZERO, 0, 0).keyframe(20, new Vec3(20, 0, 0), 0, 0)
                .blendIn(15).blendOut(15).fadeIn(5).fadeOut(5).build();
        assertEquals(15f, cutscene.blendIn());
        assertEquals(5f, cutscene.blendOut());
        // With five-tick fades the fade track is 1 at the start, 0 by tick 10 and 1 again at the
        // end, tick 20.
        assertEquals(1f, cutscene.fadeAt(0));
        assertEquals(0f, cutscene.fadeAt(10));
        assertEquals(1f, cutscene.fadeAt(20));
    }

    @Test
    void valueTracksHoldTheirEndsAndEaseBetweenKeys() {
        // Keys at 10 → 0 and 20 → 1: before the first key the track holds 0, tick 15 is halfway at
        // 0.5, after the last key it holds 1, and the empty track gives 0.
        ValueTrack track = ValueTrack.EMPTY.then(10, 0, Easing.LINEAR).then(20, 1, Easing.LINEAR);
        assertEquals(0f, track.at(0));
        assertEquals(0.5f, track.at(15));
        assertEquals(1f, track.at(30));
        assertEquals(0f, ValueTrack.EMPTY.at(5));
        // of with three values is rejected.
        assertThrows(IllegalArgumentException.class, () -> ValueTrack.of(1, 2, 3));
    }
}
