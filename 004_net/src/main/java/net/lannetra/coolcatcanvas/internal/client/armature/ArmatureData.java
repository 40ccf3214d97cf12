package net.lannetra.coolcatcanvas.internal.client.armature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lannetra.coolcatcanvas.internal.client.armature.anim.ClipSource;
import net.minecraft.class_2350;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Mutable model description filled in while a model loads: joints, faces,
 * points, textures and clips.
 */
public final class ArmatureData {
    public final List<JointData> joints = new ArrayList<>();
    public final List<Face> faces = new ArrayList<>();
    public final List<PointData> points = new ArrayList<>();
    public final List<TextureData> textures = new ArrayList<>();
    public final List<ClipSource> clips = new ArrayList<>();
    public boolean blockOrigin;

    /**
     * Returns the new joint's index, which is its list position until sortJoints reorders the
     * joints.
     */
    public int addJoint(String name, int parent, Vector3f pivot, Vector3f rotationRadians) {
        joints.add(new JointData(name, parent, pivot, rotationRadians));
        return joints.size() -1;
    }

    /**
     * Reorders the joints so every parent comes before its children, turning
     * joints caught in a parent cycle into roots. Faces and points are
     * remapped; the returned array maps each old index to its new one.
     */
    public int[] sortJoints() {
        int o = joints.size();
        int[] order = new int[o];
        boolean[] placed = new boolean[o];
        int check = 0;
        // Each pass places the joints whose parent is already placed. A chain of n joints listed
        // child first needs up to n passes.
        while (check < o) {
            boolean progress = false;
            for (int j = 0; j < o; j++) {
                if (placed[j]) continue;
                int parent = joints.get(j).parent;
                if (parent < 0 || placed[parent]) {
                    placed[j] = true;
                    order[check++] = j;
                    progress = true;
                }
            }

            // nothing could be placed: what is left hangs in a cycle, so make it root level
            if (!progress) {
                // Every joint still unplaced becomes a root, including those that only descend
                // from a cycle. The next pass then places them all.
                for (int j = 0; j < o; j++) if (!placed[j]) joints.get(j).parent = -1;
            }
        }

        int[] newIndex = new int[o];
        for (int i = 0; i < o; i++) newIndex[order[i]] = i; // original → sorted

        List<JointData> js = new ArrayList<>(o);
        for (int i = 0; i < o; i++) {
            JointData joint = joints.get(order[i]);
            // Parents are placed earlier, so a remapped parent index is always lower than its
            // child's.
            if (joint.parent >= 0) joint.parent = newIndex[joint.parent];
            js.add(joint);
        }
        joints.clear();
        joints.addAll(js);
        // Faces and points must hold joint indices within range here. They are rewritten in place.
        for (Face face : faces) face.joint = newIndex[face.joint];
        for (PointData point : points) point.joint = newIndex[point.joint];
        return newIndex;
    }

    public static final class JointData {
        public final String name;
        public int parent;
        public final Vector3f pivot;
        public final Vector3f rotation;

        JointData(String name, int parent, Vector3f pivot, Vector3f rotation) {
            this.name = name;
            this.parent = parent;
            this.pivot = pivot;
            this.rotation = rotation;
        }
    }

    public static final class Face {
        public int joint;
        public final int texture;
        /** Four corners, {@code x, y, z} each, after the cube's own rotation. */
        public final float[] positions;
        public final float[] uvs;
        /** Unit normal after the cube's own rotation. */
        public final Vector3f normal;

        public Face(int joint, int texture, float[] positions, float[] uvs, Vector3f normal) {
            this.joint = joint;
            this.texture = texture;
            this.positions = positions;
            this.uvs = uvs;
            this.normal = normal;
        }
    }

    public static final class PointData {
        public final String name;
        public int joint;
        public final Vector3f position;
        public final Vector3f rotation;

        public PointData(String name, int joint, Vector3f position, Vector3f rotation) {
            this.name = name;
            this.joint = joint;
            this.position = position;
            this.rotation = rotation;
        }
    }

    public record TextureData(String name, byte @Nullable[] png, @Nullable class_2960 location, int width, int height) {
        @Nullable
        public class_2960 location() {
            return location;
        }
    }

    /**
     * Adds the given faces of the box from {@code from} to {@code to}, grown by
     * {@code inflate} on every side and turned by {@code rotationRadians} about
     * {@code origin}. Faces of zero size are skipped.
     */
    public void addCube(int joint, Vector3f from, Vector3f to, float inflate, Vector3f origin, Vector3f rotationRadians, Map<class_2350, CubeFace> faces) {
        // Min and max accept from and to in either order. A negative inflate larger than half a
        // side makes that extent non-positive, e.g. width 1 with inflate -0.6 gives -0.2, and
        // those faces are skipped.
        float x0 = Math.min(from.x, to.x) - inflate;
        float y0 = Math.min(from.y, to.y) - inflate;
        float z0 = Math.min(from.z, to.z) - inflate;
        float x1 = Math.max(from.x, to.x) + inflate;
        float y1 = Math.max(from.y, to.y) + inflate;
        float z1 = Math.max(from.z, to.z) + inflate;

        // Reads right to left: shift the origin to zero, rotate in z, y, x order, then shift back.
        // This is the same form as the joint rest rotation.
        Matrix4f turn = new Matrix4f().translate(origin).rotateZYX(rotationRadians.z, rotationRadians.y, rotationRadians.x).translate(-origin.x, -origin.y, -origin.z);
        for (Map.Entry<class_2350, CubeFace> entry : faces.entrySet()) {
            class_2350 side = entry.getKey();
            CubeFace face = entry.getValue();
            float[][] corners = corners(side, x0, y0, z0, x1, y1, z1);
            // Faces across field_11048 take their width along z, and faces across field_11052 take
            // their height along z. All other extents use x and y.
            float w = side.method_10166() == class_2350.class_2351.field_11048 ? z1 - z0 : x1 - x0;
            float h = side.method_10166() == class_2350.class_2351.field_11052 ? z1 - z0 : y1 - y0;
            if (w <= 0 || h <= 0) continue;

            float[] positions = new float[12];
            for (int c = 0; c < 4; c++) {
                Vector3f point = turn.transformPosition(new Vector3f(corners[c][0], corners[c][1], corners[c][2]));
                positions[c * 3] = point.x;
                positions[c * 3 + 1] = point.y;
                positions[c * 3 + 2] = point.z;
            }

            // transformDirection ignores the translation, so the normal is only turned.
            Vector3f normal = turn.transformDirection(new Vector3f(side.method_10148(), side.method_10164(), side.method_10165())).normalize();
            this.faces.add(new Face(joint, face.texture(), positions, face.uvCorners(), normal));
        }
    }

    /** The four corners of one side of the box, in the order the UV corners follow. */
    private static float[][] corners(class_2350 side, float x0, float y0, float z0, float x1, float y1, float z1) {
        return switch (side) {
            // Each list starts at the corner paired with (u0, v0) and follows the order of
            // uvCorners.
            case field_11043 -> new float[][] {{x1,y1,z0},{x1,y0,z0},{x0,y0,z0},{x0,y1,z0}};
            case field_11035 -> new float[][] {{x0,y1,z1},{x0,y0,z1},{x1,y0,z1},{x1,y1,z1}};
            case field_11034 -> new float[][] {{x1,y1,z1},{x1,y0,z1},{x1,y0,z0},{x1,y1,z0}};
            case field_11039 -> new float[][] {{x0,y1,z0},{x0,y0,z0},{x0,y0,z1},{x0,y1,z1}};
            case field_11036 -> new float[][] {{x0,y1,z0},{x0,y1,z1},{x1,y1,z1},{x1,y1,z0}};
            case field_11033 -> new float[][] {{x0,y0,z1},{x0,y0,z0},{x1,y0,z0},{x1,y0,z1}};
        };
    }

    /** UV rectangle on one texture, turned by {@code quarterTurns} steps. */
    public record CubeFace(int texture, float u0, float v0, float u1, float v1, int quarterTurns) {
        /** The corners {@code (u0,v0), (u0,v1), (u1,v1), (u1,v0)}, shifted by {@code quarterTurns} steps. */
        float[] uvCorners() {
            float[][] base = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
            float[] out = new float[8];
            // floorMod makes negative turns work, so -1 becomes 3. With one turn, corner 0 takes
            // (u0, v1).
            int turns = Math.floorMod(quarterTurns, 4);
            for (int c = 0; c < 4; c++) {
                float[] uv = base[(c + turns) % 4];
                out[c * 2] = uv[0];
                out[c * 2 + 1] = uv[1];
            }
            return out;
        }
    }

    /**
     * Name → index; where names repeat, the first joint wins.
     */
    public Map<String, Integer> jointIndex() {
        Map<String, Integer> index = new HashMap<>();
        for (int j = 0; j < joints.size(); j++) index.putIfAbsent(joints.get(j).name, j);
        return index;
    }
}
