/*
 * Adapts an armature frame to a Model so that one mesh group can be drawn through a
 * VertexConsumer. forGroup hands out one adapter per group index, creating any missing lower
 * indices too. setupAnim stores the frame, and a later renderToBuffer draws that group's faces.
 * Rigid faces are placed by their joint's matrix combined with the caller's pose. When the group
 * has skin data, each corner is instead blended from weighted joints through skinned, which caches
 * joint matrices for the length of one renderToBuffer call. The scratch fields are reused across
 * calls, so one adapter draws one frame at a time.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureMesh;
import net.lannetra.coolcatcanvas.internal.client.render.Poses;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.FastColor;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A {@link Model} that draws one mesh group of an armature frame; one
 * shared adapter exists per group.
 */
public final class ArmatureModelAdapter extends Model {
    /**
     * The list index equals the group, and forGroup fills every gap, so the list has no holes.
     */
    private static final List<ArmatureModelAdapter> BY_GROUP = new ArrayList<>();

    private final int group;
    /**
     * Scratch values that are overwritten for every joint, face and corner.
     */
    private final Matrix4f position = new Matrix4f();
    private final Matrix3f normal = new Matrix3f();
    private final Vector3f corner = new Vector3f();
    private final Vector3f faceNormal = new Vector3f();
    private final Vector3f part = new Vector3f();
    /**
     * Per-joint posed matrices for the current draw, with
     * {@link #placedAt} recording which draw cached each one.
     */
    private Matrix4f[] placed = new Matrix4f[0];
    private int[] placedAt = new int[0];
    /**
     * Incremented once per renderToBuffer call. A joint whose placedAt entry differs from this
     * value has not yet been combined with the pose in the current call.
     */
    private int draw;
    private @Nullable ArmatureFrame frame;

    private ArmatureModelAdapter(int group) {
        super(RenderType::m_110458_);
        this.group = group;
    }

    /**
     * The shared adapter for {@code group}, grown on demand.
     */
    public static ArmatureModelAdapter forGroup(int group) {
        while (BY_GROUP.size() <= group) {
            BY_GROUP.add(new ArmatureModelAdapter(BY_GROUP.size()));
        }
        return BY_GROUP.get(group);
    }

    /**
     * Sets the frame to draw.
     */
    public void setupAnim(ArmatureFrame frame) {
        this.frame = frame;
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int lightCoords, int overlayCoords, float red, float green, float blue, float alpha) {
        // Packs the four float channels into one ARGB int and delegates.
        renderToBuffer(poseStack, buffer, lightCoords, overlayCoords, Poses.argb(red, green, blue, alpha));
    }

    /**
     * Draws this group's faces of the current frame through the caller's
     * pose, each placed by its joint or blended from its skin weights.
     */
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int lightCoords, int overlayCoords, int color) {
        ArmatureFrame frame = this.frame;
        if (frame == null) {
            return;
        }
        PoseStack.Pose pose = poseStack.m_85850_();
        ArmatureMesh.Group[] groups = frame.armature().mesh().groups();
        // A group index past the frame's mesh draws nothing, since the shared adapters can be used
        // with meshes that have fewer groups.
        if (group >= groups.length) {
            return;
        }
        float[][] byJoint = groups[group].byJoint();
        float[][] skins = groups[group].skin();
        // The cache grows only when skin data is present and there are more joints than cached
        // matrices, and it never shrinks. A fresh placedAt is all zeros, which differs from draw
        // after the increment below, so no stale matrix is read.
        if (skins != null && this.placed.length < byJoint.length) {
            Matrix4f[] placed = new Matrix4f[byJoint.length];
            for (int i = 0; i < placed.length; i++) {
                placed[i] = new Matrix4f();
            }
            this.placed = placed;
            this.placedAt = new int[byJoint.length];
        }
        this.draw++;
        for (int j = 0; j < byJoint.length; j++) {
            float[] faces = byJoint[j];
            if (faces == null || !frame.visible(j)) {
                continue;
            }
            this.position.set(pose.m_252922_()).mul(frame.joint(j));
            this.normal.set(pose.m_252943_()).mul(frame.normal(j));
            // A glowing joint uses the full-bright light 0xF000F0. A tint of -1 keeps the caller's
            // colour; any other tint is combined with it through FastColor.ARGB32.
            int light = frame.glows(j) ? 0xF000F0 : lightCoords;
            int tint = frame.tint(j);
            int argb = tint == -1 ? color : FastColor.ARGB32.m_13657_(color, tint);
            float[] skin = skins != null ? skins[j] : null;
            int at = 0;
            int face = 0;
            // Each face takes 23 floats: four corners of 5 values (x, y, z, u, v) at offsets 0 to
            // 19, then a face normal at 20 to 22. For example, the second face starts at 23, and
            // its third corner at 33.
            while (at < faces.length) {
                // The face normal goes through the pose's normal matrix times the joint's normal
                // matrix, then is renormalised because scaling changes its length.
                this.normal.transform(faces[at + 20], faces[at + 21], faces[at + 22], this.faceNormal).normalize();
                float nx = this.faceNormal.x;
                float ny = this.faceNormal.y;
                float nz = this.faceNormal.z;
                for (int c = 0; c < 4; c++) {
                    int v = at + c * 5;
                    if (skin != null) {
                        // Skin data holds 20 floats per corner, so corner c of face f starts at
                        // (f·4+c)·20; face 1, corner 2 starts at 120. The skinned position
                        // replaces the rigid one, while uv and the normal still come from faces.
                        skinned(skin, (face * 4 + c) * 20, pose, frame);
                    } else {
                        this.position.transformPosition(faces[v], faces[v + 1], faces[v + 2], this.corner);
                    }
                    Poses.vertex(buffer, this.corner.x, this.corner.y, this.corner.z, argb, faces[v + 3], faces[v + 4], overlayCoords, light, nx, ny, nz);
                }
                at += 23;
                face++;
            }
        }
    }

    /**
     * One skinned vertex: each weighted joint's matrix is combined with the
     * caller's pose once per draw (cached by {@link #draw}), then the
     * joint-space positions are blended by their weights.
     */
    private void skinned(float[] skin, int at, PoseStack.Pose pose, ArmatureFrame frame) {
        // Each corner has four influences of 5 floats: joint index, weight, then x, y, z in that
        // joint's space. Influences with weights at or below zero are skipped, and the weights are
        // not normalised here, so the result is their weighted sum. With weights 0.75 and 0.25,
        // the corner lands three quarters of the way from the second joint's placed point to the
        // first's.
        this.corner.zero();
        for (int i = 0; i < 20; i += 5) {
            float weight = skin[at + i + 1];
            if (weight <= 0.0F) {
                continue;
            }
            int joint = (int) skin[at + i];
            // Each joint is combined with the pose once per call, however many corners reference
            // it.
            if (this.placedAt[joint] != this.draw) {
                this.placed[joint].set(pose.m_252922_()).mul(frame.joint(joint));
                this.placedAt[joint] = this.draw;
            }
            this.placed[joint].transformPosition(skin[at + i + 2], skin[at + i + 3], skin[at + i + 4], this.part);
            this.corner.fma(weight, this.part);
        }
    }
}
