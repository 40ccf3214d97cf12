/*
 * Checks camera shake, both sent from the server and started on the client. It covers the two-sine
 * turn, its fade to zero, fall-off with distance from the camera, a cap when shakes stack, and the
 * global scale. offset renders a frame and returns how far the camera's yaw and pitch are turned
 * off the player's view angles, and eye renders a frame and returns the camera position. The
 * second test clears the shake after each case so it does not leak into the next.
 */
package net.lannetra.coolcatcanvas.api.vfx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.lannetra.coolcatcanvas.api.client.camera.CameraShake;
import net.lannetra.example.ExampleHost;
import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ShakeControlTest {
    /** How far the camera's yaw and pitch are turned off the player's this frame. */
    private static float[] offset(ExampleHost host) {
        host.frame();
        Camera camera = host.minecraft.gameRenderer.getMainCamera();
        return new float[] {camera.getYRot() - host.player.getViewYRot(1F), camera.getXRot() - host.player.getViewXRot(1F)};
    }

    private static Vec3 eye(ExampleHost host) {
        host.frame();
        return host.minecraft.gameRenderer.getMainCamera().getPosition();
    }

    @Test
    void aShakeSentFromTheServerTurnsTheCameraByItsCurveAndFadesOut() {
        ExampleHost host = ExampleHost.start(null);
        // The shake is centred on the camera itself; the test reads 6 as the peak in degrees and
        // 20 as its length in ticks.
        ShakeControl.shake(host.server.overworld(), eye(host), 10F, 6F, 20);
        host.tick(1);
        // One tick old, drawn at the end of the next: 2/20 of the way down from 6 degrees; two sines per axis.
        float degrees = 6F - 6F * 2 / 20;
        float t = 2F;
        float[] turned = offset(host);
        assertEquals(degrees * ((float) Math.sin(t * 2.9F) + 0.5F * (float) Math.sin(t * 6.7F + 1.3F)) / 1.5F, turned[0], 1e-4);
        assertEquals(degrees * ((float) Math.sin(t * 3.7F + 2.1F) + 0.5F * (float) Math.sin(t * 7.9F + 0.4F)) / 1.5F, turned[1], 1e-4);
        // After 20 ticks in all the shake has faded to no turn.
        host.tick(19);
        assertEquals(0F, offset(host)[0]);
    }

    @Test
    void aShakeFallsOffWithDistanceStacksUpToALimitAndFollowsTheScale() {
        ExampleHost host = ExampleHost.start(null);
        Vec3 eye = eye(host);
        CameraShake.shake(eye, 10F, 6F, 20);
        host.tick(1);
        float near = offset(host)[0];
        CameraShake.clear();
        // With the same arguments, a source 5 blocks off turns the camera a quarter as far, and
        // one 11 blocks off does not turn it.
        CameraShake.shake(eye.add(5, 0, 0), 10F, 6F, 20);
        host.tick(1);
        assertEquals(near / 4, offset(host)[0], 1e-4);
        CameraShake.clear();
        CameraShake.shake(eye.add(11, 0, 0), 10F, 6F, 20);
        host.tick(1);
        assertEquals(0F, offset(host)[0]);
        CameraShake.clear();

        // Two shakes of 500 stack to no more than 12 degrees on each axis.
        CameraShake.shake(500F, 20);
        CameraShake.shake(500F, 20);
        host.tick(1);
        float[] stacked = offset(host);
        assertEquals(12F, Math.abs(stacked[0]));
        assertEquals(12F, Math.abs(stacked[1]));
        // A scale of 0 removes the turn; the scale is set back to 1 and the shake cleared so later
        // tests start with none.
        CameraShake.setScale(0F);
        assertEquals(0F, offset(host)[0]);
        CameraShake.setScale(1F);
        CameraShake.clear();
    }
}
