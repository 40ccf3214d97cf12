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
 * Geometry of a rigged model.
 *
 * <p>Each face is four fully worked-out corners: position, then UV, already oriented, so the runtime
 * emits vertices and draws quads without needing the cube's size or the face's axis.
 */
public final class ArmatureData {

    public final List<JointData> joints = new ArrayList<>();

    /** Quads to draw; {@link #addCube} skips sides with no area. */
    public final List<Face> faces = new ArrayList<>();

    /** Locators: a named point anchored to a joint, for effects and props rather than geometry. */
    public final List<PointData> points = new ArrayList<>();

    /** Materials by slot; a face refers to one by index. */
    public final List<TextureData> textures = new ArrayList<>();

    /** Animation clips the model declares. */
    public final List<ClipSource> clips = new ArrayList<>();

    /** Whether the model is anchored at the block origin. */
    public boolean blockOrigin;

    public int addJoint(String name, int parent, Vector3f pivot, Vector3f rotationRadians) {
        joints.add(new JointData(name, parent, pivot, rotationRadians));
        return joints.size() - 1;
    }

    /**
     * Reorders the joint list so every parent comes before its child, remapping every joint index to
     * match.
     *
     * <p>A cycle is broken rather than trusted: a joint caught in one, or hanging off one, is made a
     * root before it is placed, so the list always comes out forward.
     *
     * @return the old-joint to new-joint remap
     */
    public int[] sortJoints() {
        int count = joints.size();
        int[] order = new int[count];
        boolean[] placed = new boolean[count];
        int written = 0;
        while (written < count) {
            boolean progressed = false;
            for (int j = 0; j < count; j++) {
                if (placed[j]) continue;
                int parent = joints.get(j).parent;
                if (parent >= 0 && !placed[parent]) continue;
                placed[j] = true;
                order[written++] = j;
                progressed = true;
            }
            if (!progressed) {
                // Every joint still unplaced is in a cycle or hangs off one; sever it at the root.
                for (int j = 0; j < count; j++) {
                    if (!placed[j]) joints.get(j).parent = -1;
                }
            }
        }

        int[] remap = new int[count];
        for (int i = 0; i < count; i++) remap[order[i]] = i;

        List<JointData> sorted = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            JointData joint = joints.get(order[i]);
            if (joint.parent >= 0) joint.parent = remap[joint.parent];
            sorted.add(joint);
        }
        joints.clear();
        joints.addAll(sorted);

        for (Face face : faces) face.joint = remap[face.joint];
        for (PointData point : points) point.joint = remap[point.joint];
        return remap;
    }

    public static final class JointData {
        public final String name;
        /** Index of the parent joint, or -1 for a root. */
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
        /** Writable rather than final so {@link #sortJoints} can renumber it. */
        public int joint;
        public final int texture;
        /** Four corners, xyz each, in emit order. */
        public final float[] positions;
        /** Four corners, uv each, matching {@link #positions}. */
        public final float[] uvs;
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
        /** Writable so {@link #sortJoints} can renumber it. */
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
     * A material, either as PNG bytes in {@code png} or as the {@code location} of a texture that is
     * already registered.
     */
    public record TextureData(String name, byte @Nullable [] png, @Nullable ResourceLocation location, int width, int height) {
        public @Nullable ResourceLocation location() {
            return location;
        }
    }

    /**
     * Adds one cube to joint {@code joint}, emitting a face for each entry of {@code faces} whose side
     * has an area. {@code origin} centers the rotation {@code rotationRadians}.
     */
    public void addCube(int joint, Vector3f from, Vector3f to, float inflate, Vector3f origin,
                        Vector3f rotationRadians, Map<Direction, CubeFace> faces) {
        float minX = Math.min(from.x, to.x) - inflate;
        float minY = Math.min(from.y, to.y) - inflate;
        float minZ = Math.min(from.z, to.z) - inflate;
        float maxX = Math.max(from.x, to.x) + inflate;
        float maxY = Math.max(from.y, to.y) + inflate;
        float maxZ = Math.max(from.z, to.z) + inflate;

        // Rotate about the cube origin, turning Z, then Y, then X.
        Matrix4f turn = new Matrix4f().translate(origin)
                .rotateZYX(rotationRadians.z, rotationRadians.y, rotationRadians.x)
                .translate(-origin.x, -origin.y, -origin.z);

        for (var entry : faces.entrySet()) {
            Direction side = entry.getKey();
            CubeFace face = entry.getValue();
            float[][] worldCorners = corners(side, minX, minY, minZ, maxX, maxY, maxZ);
            float width = side.getAxis() == Direction.Axis.X ? maxZ - minZ : maxX - minX;
            float height = side.getAxis() == Direction.Axis.Y ? maxZ - minZ : maxY - minY;
            if (width <= 0 || height <= 0) continue;

            float[] positions = new float[12];
            for (int c = 0; c < 4; c++) {
                Vector3f p = turn.transformPosition(new Vector3f(worldCorners[c][0], worldCorners[c][1], worldCorners[c][2]));
                positions[c * 3] = p.x;
                positions[c * 3 + 1] = p.y;
                positions[c * 3 + 2] = p.z;
            }
            Vector3f normal = turn.transformDirection(new Vector3f(side.getStepX(), side.getStepY(), side.getStepZ())).normalize();
            this.faces.add(new Face(joint, face.texture, positions, face.uvCorners(), normal));
        }
    }

    /** Corners in UV order (low-u/low-v, low-u/high-v, high-u/high-v, high-u/low-v) for one side. */
    private static float[][] corners(Direction side, float x0, float y0, float z0, float x1, float y1, float z1) {
        return switch (side) {
            case NORTH -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case EAST  -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
            case WEST  -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case UP    -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case DOWN  -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
        };
    }

    public record CubeFace(int texture, float u0, float v0, float u1, float v1, int quarterTurns) {
        float[] uvCorners() {
            float[][] base = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
            float[] out = new float[8];
            int turns = Math.floorMod(quarterTurns, 4);
            for (int c = 0; c < 4; c++) {
                float[] uv = base[(c + turns) % 4];
                out[c * 2] = uv[0];
                out[c * 2 + 1] = uv[1];
            }
            return out;
        }
    }

    /** Joint index by name; the first joint with a name wins. */
    public Map<String, Integer> jointIndex() {
        Map<String, Integer> index = new HashMap<>();
        for (int j = 0; j < joints.size(); j++) index.putIfAbsent(joints.get(j).name, j);
        return index;
    }
}
