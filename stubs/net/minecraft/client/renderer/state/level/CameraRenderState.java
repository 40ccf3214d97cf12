// Stand-in for the game's CameraRenderState (net.minecraft.client.renderer.state.level): the camera as a frame renders it.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    /** World-to-view rotation (the camera's rotation, inverted). */
    public Matrix4f viewRotationMatrix = new Matrix4f();
    public Matrix4f projectionMatrix = new Matrix4f();
    public float depthFar;
}
