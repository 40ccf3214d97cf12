package net.lannetra.coolcatcanvas.internal.client.armature;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureMaterial;

import org.jetbrains.annotations.Nullable;

/** A built mesh: {@code float} vertices (stride {@link #STRIDE}), groups partitioned by texture x joint. */
public final class ArmatureMesh {

    /** Floats per vertex. */
    public static final int STRIDE = 23;

    /**
     * Shared instance; groups() returns the backing array uncopied, so callers must not write into
     * it.
     */
    public static final ArmatureMesh EMPTY = new ArmatureMesh(new Group[0]);

    private final Group[] groups;

    public ArmatureMesh(Group[] groups) { this.groups = groups; }

    public Group[] groups() { return groups; }

    /**
     * One mesh partition. {@code skin} (when present) holds per-face data ({@link #SKIN_FACE} floats per face, {@link #SKIN_CORNER} per corner), in face order; null when absent.
     */
    public record Group(int texture, ArmatureMaterial material, float[][] byJoint, float @Nullable [][] skin) {

        /**
         * For groups without per-face data. In skin, SKIN_FACE (80) is 4 x SKIN_CORNER (20), so
         * four corners per face.
         */
        public Group(int texture, ArmatureMaterial material, float[][] byJoint) {
            this(texture, material, byJoint, null);
        }

        /** Floats per textured face in {@link #skin}. */
        public static final int SKIN_FACE = 80;
        /** Floats per corner. */
        public static final int SKIN_CORNER = 20;
    }
}
