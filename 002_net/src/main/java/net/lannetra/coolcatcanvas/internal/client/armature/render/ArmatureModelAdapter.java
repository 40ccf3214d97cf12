/*
 * Presents one mesh group of an ArmatureFrame as a vanilla Model, so the group can be drawn
 * through the usual Model and ModelPart path with an entity cutout render type. Each group index
 * has a single shared adapter, built lazily by forGroup. setupAnim stores the frame in that
 * adapter's only cube, and when the part is compiled the cube writes the group's quads itself.
 * Rigid quads move with their joint matrix, while skinned groups blend up to four bone transforms
 * per vertex. Because adapters are shared, setupAnim has to run right before each draw, and the
 * last frame stays referenced until replaced.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureMesh;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.ARGB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ArmatureModelAdapter extends Model<ArmatureFrame> {
    /**
     * Indexed by group number; entries are only ever appended, never removed.
     */
    private static final List<ArmatureModelAdapter> BY_GROUP = new ArrayList<>();

    private final ArmatureCube cube;

    private ArmatureModelAdapter(ArmatureCube cube) {
        // The part holds just the custom cube and no children, so all geometry comes from
        // ArmatureCube.compile.
        super(new ModelPart(List.of(cube), Map.of()), RenderTypes::entityCutout);
        this.cube = cube;
    }

    public static ArmatureModelAdapter forGroup(int group) {
        while (BY_GROUP.size() <= group) BY_GROUP.add(new ArmatureModelAdapter(new ArmatureCube(BY_GROUP.size())));
        return BY_GROUP.get(group);
    }

    @Override
    public void setupAnim(ArmatureFrame frame) {
        // Only stores the frame; the vertices are produced later when the cube is compiled.
        this.cube.frame = frame;
    }

    private static final class ArmatureCube extends ModelPart.Cube {
        private final int group;
        /**
         * Stays null until the first setupAnim, and compile draws nothing while it is null.
         */
        private ArmatureFrame frame;

        /**
         * Scratch objects reused on every compile call to avoid per-vertex allocation.
         */
        private final Matrix4f position = new Matrix4f();
        private final Matrix3f normal = new Matrix3f();
        private final Vector3f corner = new Vector3f();
        private final Vector3f faceNormal = new Vector3f();
        private final Vector3f part = new Vector3f();

        /**
         * Per-bone cache of pose times joint matrices, used only by skinned groups.
         */
        private Matrix4f[] placed = new Matrix4f[0];
        /**
         * Holds the draw number at which each cached bone matrix was last computed.
         */
        private int[] placedAt = new int[0];
        private int draw;

        ArmatureCube(int group) {
            // A zero-sized cube with an empty face set, so the vanilla cube geometry contributes
            // no vertices.
            super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, 16, 16, Set.of());
            this.group = group;
        }

        @Override
        public void compile(PoseStack.Pose pose, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
            var frame = this.frame;
            if (frame == null) return;

            ArmatureMesh.Group[] groups = frame.armature().mesh().groups();
            // Group indices past the mesh's group count draw nothing.
            if (this.group >= groups.length) return;

            float[][] byJoint = groups[this.group].byJoint();
            float[][] skin = groups[this.group].skin();
            // The bone caches only grow, sized to the joint count, and they are allocated only
            // when the group carries skin data.
            if (skin != null && this.placed.length < byJoint.length) {
                this.placed = new Matrix4f[byJoint.length];
                for (int part = 0; part < byJoint.length; part++) this.placed[part] = new Matrix4f();
                this.placedAt = new int[byJoint.length];
            }
            // Bumping the counter invalidates every cached bone matrix from an earlier compile
            // without clearing the arrays.
            this.draw++;
            for (int part = 0; part < byJoint.length; part++) {
                float[] quads = byJoint[part];
                // Joints with no quads or hidden in this frame are skipped.
                if (quads == null || !frame.visible(part)) continue;

                this.position.set(pose.pose()).mul(frame.joint(part));
                this.normal.set(pose.normal()).mul(frame.normal(part));
                // Glowing parts replace the packed light with a fixed value, so they ignore world
                // lighting.
                int light = frame.glows(part) ? 15728880 : packedLight;
                int tint = frame.tint(part);
                // A tint of -1 leaves the part color unchanged; any other tint is multiplied into
                // it.
                int partColor = tint == -1 ? color : ARGB.multiply(color, tint);
                // The joint's skin record, or null when the group is rigid.
                float[] into = skin == null ? null : skin[part];

                int vertex = 0;

                int quad = 0;
                // Each quad is 23 floats: four vertices of x, y, z, u, v, then the face normal at
                // offsets 20 to 22. The second quad therefore starts at 23, with its normal at 43
                // to 45.
                while (vertex < quads.length) {
                    // The normal is transformed once per quad and renormalized, because the joint
                    // matrix may scale it.
                    this.normal.transform(quads[vertex + 20], quads[vertex + 21], quads[vertex + 22], this.faceNormal).normalize();
                    float nx = this.faceNormal.x;
                    float ny = this.faceNormal.y;
                    float nz = this.faceNormal.z;
                    for (int i = 0; i < 4; i++) {
                        // A vertex block is 5 floats: the second vertex of a quad starts at vertex
                        // + 5.
                        int block = vertex + i * 5;
                        if (into == null) this.position.transformPosition(quads[block], quads[block + 1], quads[block + 2], this.corner);
                        else skinned(into, (quad * 4 + i) * 20, pose, frame);
                        // UVs always come from the rigid quad array, even when the position is
                        // skinned.
                        vertexConsumer.addVertex(this.corner.x, this.corner.y, this.corner.z, partColor, quads[block + 3], quads[block + 4], packedOverlay, light, nx, ny, nz);
                    }
                    vertex += 23;
                    quad++;
                }
            }
        }

        /**
         * Each of the four influences is 5 floats: bone index, weight and a bone-local x, y, z.
         * The corner becomes the weighted sum of each bone's pose times joint matrix applied to
         * its point. Weights are used as stored, and zero or negative ones are skipped.
         */
        private void skinned(float[] into, int base, PoseStack.Pose pose, ArmatureFrame frame) {
            this.corner.zero();
            for (int influence = 0; influence < 20; influence += 5) {
                float weight = into[base + influence + 1];
                if (weight <= 0.0F) continue;

                int bone = (int) into[base + influence];
                // Computes each bone's matrix at most once per compile and reuses it for all later
                // vertices bound to that bone.
                if (this.placedAt[bone] != this.draw) {
                    this.placed[bone].set(pose.pose()).mul(frame.joint(bone));
                    this.placedAt[bone] = this.draw;
                }

                this.placed[bone].transformPosition(into[base + influence + 2], into[base + influence + 3], into[base + influence + 4], this.part);
                this.corner.fma(weight, this.part);
            }
        }
    }
}
