// Stand-in for the game's Camera (net.minecraft.client): where the client looks from.
package net.minecraft.client;

import net.lannetra.coolcatcanvas.internal.client.cutscene.CutsceneManager;
import net.lannetra.coolcatcanvas.api.cutscene.CameraPose;
import net.lannetra.coolcatcanvas.internal.client.camera.CameraShakeManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;

    public Vec3 getPosition() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** The rotation the camera looks with (yaw about Y, then pitch about X, as the game builds it). */
    public Quaternionf rotation() {
        return new Quaternionf().rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
    }

    /** Puts the camera at the entity's eyes, looking where it looks. */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(entity.getEyePosition(partialTick));
        // CoolCatLib's CameraMixin, at the tail of setup: a playing cutscene takes over the pose, then the camera shake
        // goes on top of the rotation.
        CameraPose pose = CutsceneManager.camera(partialTick, getPosition(), this.yRot, this.xRot);
        if (pose != null) {
            setRotation(pose.yaw(), pose.pitch());
            setPosition(pose.position());
        }
        if (CameraShakeManager.active()) {
            CameraShakeManager.update(getPosition(), partialTick);
            float yaw = CameraShakeManager.yaw();
            float pitch = CameraShakeManager.pitch();
            if (yaw != 0.0F || pitch != 0.0F) setRotation(this.yRot + yaw, this.xRot + pitch);
        }
    }
}
