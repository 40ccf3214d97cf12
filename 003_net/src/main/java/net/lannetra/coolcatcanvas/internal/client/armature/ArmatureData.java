package net.lannetra.coolcatcanvas.internal.client.armature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lannetra.coolcatcanvas.internal.client.armature.anim.ClipSource;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Parsed armature: flat lists of joints, faces and points, plus the textures
 * and clips they use. Entries refer to each other by index.
 */
public final class ArmatureData {

    public final List<JointData> joints = new ArrayList<>();
    /** Cube faces, one texture slot per face. */
    public final List<Face> faces = new ArrayList<>();
    public final List<PointData> points = new ArrayList<>();
    public final List<TextureData> textures = new ArrayList<>();
    public final List<ClipSource> clips = new ArrayList<>();
    public boolean blockOrigin;

    public int addJoint(String name, int parent, Vector3f pivot, Vector3f rotationRadians) {
        joints.add(new JointData(name, parent, pivot, rotationRadians));
        return joints.size() - 1;
    }

    /**
     * Reorders the joints so every parent precedes its children. Joints
     * caught in a cycle are re-rooted rather than rejected. Returns the
     * permutation (old index -> new index) so callers can remap anything
     * indexing joints directly.
     */
    public int[] sortJoints() {
        // A parent index outside 0 to n-1 fails here; a joint that is its own parent counts as a
        // cycle.
        int n = joints.size();
        int[] order = new int[n];
        boolean[] placed = new boolean[n];
        int count = 0;
        // Each pass places every joint whose parent is already placed, so a deep chain listed
        // child-first takes one pass per level.
        while (count < n) {
            boolean progress = false;
            for (int i = 0; i < n; i++) {
                if (placed[i]) {
                    continue;
                }
                int parent = joints.get(i).parent;
                if (parent < 0 || placed[parent]) {
                    placed[i] = true;
                    order[count++] = i;
                    progress = true;
                }
            }
            if (!progress) {
                // a cycle remains: re-root the rest so the next pass places them
                for (int i = 0; i < n; i++) {
                    if (!placed[i]) {
                        joints.get(i).parent = -1;
                    }
                }
            }
        }
        int[] newIndex = new int[n];
        for (int i = 0; i < n; i++) {
            // Inverts the order. Example: order [2, 0, 1] gives newIndex [1, 2, 0].
            newIndex[order[i]] = i;
        }
        List<JointData> sorted = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            JointData joint = joints.get(order[i]);
            if (joint.parent >= 0) {
                // Parents are placed first, so a remapped parent index is always lower than its
                // child's.
                joint.parent = newIndex[joint.parent];
            }
            sorted.add(joint);
        }
        joints.clear();
        joints.addAll(sorted);
        // Faces and points are remapped here; anything else that indexes joints must use the
        // returned permutation.
        for (Face face : faces) {
            face.joint = newIndex[face.joint];
        }
        for (PointData point : points) {
            point.joint = newIndex[point.joint];
        }
        return newIndex;
    }

    /** The parent is rewritten in place by {@link #sortJoints}. */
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

    /**
     * One face: its joint, texture slot, corner positions, corner UVs and
     * normal.
     */
    public static final class Face {
        public int joint;
        public final int texture;
        /** x,y,z per corner. */
        public final float[] positions;
        /** u,v per corner. */
        public final float[] uvs;
        /** The face's normal after the cube's rotation. */
        public final Vector3f normal;

        public Face(int joint, int texture, float[] positions, float[] uvs, Vector3f normal) {
            this.joint = joint;
            this.texture = texture;
            this.positions = positions;
            this.uvs = uvs;
            this.normal = normal;
        }
    }

    /** The joint is rewritten in place by {@link #sortJoints}. */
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

    /**
     * A texture, given as raw {@code png} bytes or as a resource
     * {@code location}, with its size.
     */
    public record TextureData(String name, byte @Nullable [] png, @Nullable ResourceLocation location, int width, int height) {
        public @Nullable ResourceLocation location() {
            return location;
        }
    }

    /**
     * Records a cube as one face per given side: the box between
     * {@code from} and {@code to}, grown by {@code inflate} and rotated about
     * {@code origin}. Sides with no area are skipped.
     */
    public void addCube(int joint, Vector3f from, Vector3f to, float inflate, Vector3f origin, Vector3f rotationRadians, Map<Direction, CubeFace> faces) {
        // min and max make the order of from and to irrelevant; a negative inflate can shrink a
        // side to no area, which then skips it.
        float x0 = Math.min(from.x, to.x) - inflate;
        float y0 = Math.min(from.y, to.y) - inflate;
        float z0 = Math.min(from.z, to.z) - inflate;
        float x1 = Math.max(from.x, to.x) + inflate;
        float y1 = Math.max(from.y, to.y) + inflate;
        float z1 = Math.max(from.z, to.z) + inflate;
        // Rotation about the origin, applied to every corner and normal
        Matrix4f turn = new Matrix4f().translate(origin)
                .rotateZYX(rotationRadians.z, rotationRadians.y, rotationRadians.x)
                .translate(-origin.x, -origin.y, -origin.z);
        for (Map.Entry<Direction, CubeFace> entry : faces.entrySet()) {
            Direction side = entry.getKey();
            CubeFace face = entry.getValue();
            float[][] corners = corners(side, x0, y0, z0, x1, y1, z1);
            // Example: an UP or DOWN side spans x by z, EAST and WEST span z by y, NORTH and SOUTH
            // span x by y.
            float w = side.getAxis() == Direction.Axis.X ? z1 - z0 : x1 - x0;
            float h = side.getAxis() == Direction.Axis.Y ? z1 - z0 : y1 - y0;
            if (w <= 0 || h <= 0) {
                continue;
            }
            float[] positions = new float[12];
            for (int c = 0; c < 4; c++) {
                Vector3f p = turn.transformPosition(new Vector3f(corners[c][0], corners[c][1], corners[c][2]));
                positions[c * 3] = p.x;
                positions[c * 3 + 1] = p.y;
                positions[c * 3 + 2] = p.z;
            }
            // transformDirection ignores the translation, so the normal is only rotated.
            Vector3f normal = turn.transformDirection(new Vector3f(side.getStepX(), side.getStepY(), side.getStepZ())).normalize();
            this.faces.add(new Face(joint, face.texture, positions, face.uvCorners(), normal));
        }
    }

    /** The 4 corners of a cube's face on the given side. */
    private static float[][] corners(Direction side, float x0, float y0, float z0, float x1, float y1, float z1) {
        return switch (side) {
            // Each side lists its corners so that they pair index by index with
            // CubeFace.uvCorners, starting at the corner that gets (u0, v0) when there are no
            // turns.
            case NORTH -> new float[][]{{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][]{{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case EAST -> new float[][]{{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
            case WEST -> new float[][]{{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case UP -> new float[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case DOWN -> new float[][]{{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
        };
    }

    /**
     * A cube face's rectangle in its texture, rotated by a number of quarter
     * turns.
     */
    public record CubeFace(int texture, float u0, float v0, float u1, float v1, int quarterTurns) {
        /** The 4 rectangle corners (u,v), rotated by the turns. */
        float[] uvCorners() {
            float[][] base = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
            float[] out = new float[8];
            // floorMod keeps negative turns in range. Example: -1 becomes 3.
            int turns = Math.floorMod(quarterTurns, 4);
            for (int c = 0; c < 4; c++) {
                // Example: with one turn, corner 0 gets (u0, v1) and corner 3 gets (u0, v0).
                float[] uv = base[(c + turns) % 4];
                out[c * 2] = uv[0];
                out[c * 2 + 1] = uv[1];
            }
            return out;
        }
    }

    /** Name to index; the first joint with a name wins. */
    public Map<String, Integer> jointIndex() {
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < joints.size(); i++) {
            index.putIfAbsent(joints.get(i).name, i);
        }
        return index;
    }
}
