package net.lannetra.coolcatcanvas.internal.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureMesh;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.ARGB;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A {@link Model} that draws one mesh group of an armature frame, so code that
 * renders vanilla models can draw an armature through it.
 */
public final class ArmatureModelAdapter extends Model {

    /**
     * The list index is the group number. forGroup fills the list in order, so no gaps exist.
     */
    private static final List<ArmatureModelAdapter> BY_GROUP = new ArrayList<>();

    /** Which mesh group this draws. */
    private final int group;

    private final Matrix4f position = new Matrix4f();
    private final Matrix3f normal = new Matrix3f();
    private final Vector3f corner = new Vector3f();
    private final Vector3f faceNormal = new Vector3f();
    /** A vertex's position in one bone's frame, weighted into {@link #corner}. */
    private final Vector3f part = new Vector3f();

    /**
     * Stays null until setupAnim is called; until then renderToBuffer draws nothing.
     */
    private @Nullable ArmatureFrame frame;
    /** Each bone's placement, built once per draw and shared by every vertex it owns. */
    private Matrix4f[] placed = new Matrix4f[0];
    /** The draw each placement was built for, so none is rebuilt twice in one draw. */
    private int[] placedAt = new int[0];
    /** Draw calls so far, compared against {@link #placedAt} to spot stale placements. */
    private int draw;

    private ArmatureModelAdapter(int group) {
        super(RenderType::entityCutoutNoCull);
        this.group = group;
    }

    /** The adapter for one mesh group, made on first asking. */
    public static ArmatureModelAdapter forGroup(int group) {
        while (BY_GROUP.size() <= group) BY_GROUP.add(new ArmatureModelAdapter(BY_GROUP.size()));
        return BY_GROUP.get(group);
    }

    /** Sets the frame the next draw renders. */
    public void setupAnim(ArmatureFrame frame) {
        this.frame = frame;
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                               int packedOverlay, int color) {
        ArmatureFrame frame = this.frame;
        if (frame == null) return;

        PoseStack.Pose pose = poseStack.last();
        ArmatureMesh.Group[] groups = frame.armature().mesh().groups();
        // A group number beyond this mesh's groups draws nothing.
        if (this.group >= groups.length) return;

        float[][] byJoint = groups[this.group].byJoint();
        float[][] skins = groups[this.group].skin();
        // These arrays only grow, so they fit the skinned group with the most joints drawn so far.
        // Their matrices are reused across draws.
        if (skins != null && this.placed.length < byJoint.length) {
            this.placed = new Matrix4f[byJoint.length];
            for (int i = 0; i < byJoint.length; i++) this.placed[i] = new Matrix4f();
            this.placedAt = new int[byJoint.length];
        }

        // A new draw, so placements from the last one are rebuilt on use.
        this.draw++;

        for (int joint = 0; joint < byJoint.length; joint++) {
            float[] vertices = byJoint[joint];
            if (vertices == null || !frame.visible(joint)) continue;

            // This is used only for unskinned vertices. skinned() builds its own placement for
            // each joint it references.
            this.position.set(pose.pose()).mul(frame.joint(joint));
            this.normal.set(pose.normal()).mul(frame.normal(joint));

            // A glowing bone ignores the light it is standing in.
            int light = frame.glows(joint) ? LightTexture.FULL_BRIGHT : packedLight;

            // A tint of -1 leaves the colour as it is.
            int tint = frame.tint(joint);
            int argb = tint == -1 ? color : ARGB.multiply(color, tint);

            float[] skin = skins != null ? skins[joint] : null;
            // Each face is 23 floats: four corners of 5 (position, uv) and a normal.
            for (int at = 0, face = 0; at < vertices.length; at += ArmatureMesh.STRIDE, face++) {
                // One normal per face, shared by its four corners.
                this.normal.transform(vertices[at + 20], vertices[at + 21], vertices[at + 22],
                        this.faceNormal).normalize();
                float nx = this.faceNormal.x, ny = this.faceNormal.y, nz = this.faceNormal.z;

                for (int corner = 0; corner < 4; corner++) {
                    int v = at + corner * 5;
                    // Skinned vertices blend several bones; others follow their own bone.
                    if (skin != null) {
                        // Each corner owns SKIN_CORNER floats. For example, face 2 corner 1 starts
                        // at (2 * 4 + 1) * SKIN_CORNER.
                        skinned(skin, (face * 4 + corner) * ArmatureMesh.Group.SKIN_CORNER, pose, frame);
                    } else {
                        this.position.transformPosition(
                                vertices[v], vertices[v + 1], vertices[v + 2], this.corner);
                    }
                    buffer.addVertex(this.corner.x, this.corner.y, this.corner.z, argb,
                            vertices[v + 3], vertices[v + 4], packedOverlay, light, nx, ny, nz);
                }
            }
        }
    }

    /** Blends a vertex's bone placements: where each bone puts it, weighted. */
    private void skinned(float[] skin, int at, PoseStack.Pose pose, ArmatureFrame frame) {
        // The corner is a weighted sum of bone placements. Weights are not renormalised, so
        // weights that do not sum to 1 scale the position.
        this.corner.zero();
        // Up to four influences of 5 floats: joint, weight, position.
        for (int i = 0; i < ArmatureMesh.Group.SKIN_CORNER; i += 5) {
            float weight = skin[at + i + 1];
            // Unused influence slots carry a weight of zero or less and are skipped.
            if (weight <= 0f) continue;

            int joint = (int) skin[at + i];
            // draw is incremented before any lookup, so it is at least 1. A fresh placedAt entry
            // of 0 therefore always counts as stale.
            if (this.placedAt[joint] != this.draw) {
                this.placed[joint].set(pose.pose()).mul(frame.joint(joint));
                this.placedAt[joint] = this.draw;
            }

            this.placed[joint].transformPosition(skin[at + i + 2], skin[at + i + 3], skin[at + i + 4], this.part);
            this.corner.fma(weight, this.part);
        }
    }
}
