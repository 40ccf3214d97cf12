package net.lannetra.coolcatcanvas.internal.client.armature.render;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureMesh;
import net.minecraft.class_1921;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5253;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws one mesh group of the frame set up last, through the vanilla model interface.
 *
 * Hidden joints are skipped, glowing joints draw at full brightness, and tinted
 * joints multiply the given color.
 */
public final class ArmatureModelAdapter extends class_3879 {

    /** One adapter per mesh group index, globally. */
    private static final List<ArmatureModelAdapter> BY_GROUP = new ArrayList<>();

    private final int group;
    /** Scratch: the pose's transform combined with the joint's. */
    private final Matrix4f position = new Matrix4f();
    /** Scratch: the pose's normal transform combined with the joint's. */
    private final Matrix3f normal = new Matrix3f();
    private final Vector3f corner = new Vector3f();
    private final Vector3f faceNormal = new Vector3f();

    private final Vector3f part = new Vector3f();
    /** What is set up; null until the first call to {@link #setupAnim}. */
    @Nullable
    private ArmatureFrame frame;

    /** Joint matrices used for skinning this draw, one per joint. */
    private Matrix4f[] placed = new Matrix4f[0];
    /** The draw each entry of {@link #placed} was computed at — reset-free bookkeeping. */
    private int[] placedAt = new int[0];
    private int draw;

    private ArmatureModelAdapter(int group) {
        super(class_1921::method_23578);
        this.group = group;
    }

    public static ArmatureModelAdapter forGroup(int group) {
        // Fills any gaps so that each adapter's index equals its group: asking for group 3 first
        // also creates 0, 1 and 2.
        while (BY_GROUP.size() <= group) {
            BY_GROUP.add(new ArmatureModelAdapter(BY_GROUP.size()));
        }
        return BY_GROUP.get(group);
    }

    /**
     * The frame is kept and used by every later draw until the next call.
     */
    public void setupAnim(ArmatureFrame frame) {
        this.frame = frame;
    }

    @Override
    public void method_2828(class_4587 poseStack, class_4588 buffer, int light, int overlay, int color) {
        ArmatureFrame frame = this.frame;
        if (frame == null) return;

        class_4587.class_4665 pose = poseStack.method_23760();
        ArmatureMesh.Group[] groups = frame.armature().mesh().groups();
        if (group >= groups.length) return; // the frame's mesh has no such group
        float[][] byJoint = groups[group].byJoint();
        float[][] skins = groups[group].skin();
        // The arrays only ever grow, and only meshes with skins need them; fresh placedAt entries
        // are 0, which never equals the counter after the increment below.
        if (skins != null && placed.length < byJoint.length) {
            placed = new Matrix4f[byJoint.length];
            for (int i = 0; i < byJoint.length; i++) placed[i] = new Matrix4f();
            placedAt = new int[byJoint.length];
        }
        // Bumping the counter marks every cached joint matrix stale without clearing the array.
        draw++;

        for (int joint = 0; joint < byJoint.length; joint++) {
            float[] faces = byJoint[joint];
            if (faces == null || !frame.visible(joint)) continue; // hidden joints are skipped

            this.position.set(pose.method_23761()).mul(frame.joint(joint));
            this.normal.set(pose.method_23762()).mul(frame.normal(joint));
            // Glowing joints ignore the given light.
            int lit = frame.glows(joint) ? 15728880 : light;
            int tint = frame.tint(joint);
            int argb = tint == -1 ? color : class_5253.class_5254.method_27763(color, tint); // -1 means untinted

            // Each face is 23 floats: four corners of x, y, z, u, v, then the face normal.
            // A skinned face takes its corner positions from the skin instead, 20 floats
            // per corner: four influences of joint, weight, x, y, z.
            float[] skin = skins != null ? skins[joint] : null;
            for (int at = 0, face = 0; at < faces.length; at += 23, face++) {
                // Renormalised because the combined matrix may scale; all four corners share this
                // normal.
                this.normal.transform(faces[at + 20], faces[at + 21], faces[at + 22], this.faceNormal).normalize();
                float nx = this.faceNormal.x;
                float ny = this.faceNormal.y;
                float nz = this.faceNormal.z;
                for (int v = 0; v < 4; v++) {
                    // Texture coordinates always come from the face, even when the position comes
                    // from the skin.
                    int corner = at + v * 5;
                    if (skin != null) {
                        // The skin is indexed by face within this joint: face 1, corner 2 starts
                        // at (4 + 2) * 20 = 120.
                        skinned(skin, (face * 4 + v) * 20, pose, frame);
                    } else {
                        this.position.transformPosition(faces[corner], faces[corner + 1], faces[corner + 2], this.corner);
                    }
                    buffer.method_23919(this.corner.x, this.corner.y, this.corner.z, argb,
                            faces[corner + 3], faces[corner + 4], overlay, lit, nx, ny, nz);
                }
            }
        }
    }

    /**
     * One skinned vertex: the weighted sum of its position under each of its
     * joints, each joint's matrix computed at most once per draw.
     */
    private void skinned(float[] skin, int at, class_4587.class_4665 pose, ArmatureFrame frame) {
        // Weights are summed without normalising, and if every weight is zero or less the corner
        // stays at (0, 0, 0).
        this.corner.zero();
        for (int slot = 0; slot < 20; slot += 5) {
            float weight = skin[at + slot + 1];
            if (weight <= 0F) continue;
            // Joint indices are stored as floats and truncated here.
            int joint = (int) skin[at + slot];
            if (this.placedAt[joint] != this.draw) {
                this.placed[joint].set(pose.method_23761()).mul(frame.joint(joint));
                this.placedAt[joint] = this.draw;
            }
            // Skin positions are local to the influencing joint, which may differ from the joint
            // whose faces are being drawn.
            this.placed[joint].transformPosition(skin[at + slot + 2], skin[at + slot + 3], skin[at + slot + 4], this.part);
            this.corner.fma(weight, this.part);
        }
    }
}
