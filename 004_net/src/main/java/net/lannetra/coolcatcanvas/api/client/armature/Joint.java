package net.lannetra.coolcatcanvas.api.client.armature;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * One joint of a baked armature: name, index, parent, pivot and rest rotation,
 * plus the child indices and geometry flag filled in by {@link BakedArmature}.
 */
public final class Joint {
    private final String name;
    private final int index;
    private final int parent;
    private final Vector3f pivot;
    private final Vector3f rest;
    /**
     * This stays empty until BakedArmature fills it. Leaf joints keep the empty array.
     */
    private int[] children = new int[0];
    private boolean geometry;

    public Joint(String name, int index, int parent, Vector3fc pivot, Vector3fc rest) {
        this.name = name;
        this.index = index;
        this.parent = parent;
        // Pivot and rest are copied, so later changes to the caller's vectors do not reach the
        // joint.
        this.pivot = new Vector3f(pivot);
        this.rest = new Vector3f(rest);
    }

    public String name() {
        return name;
    }

    public int index() {
        return index;
    }

    /** Negative for a root joint. */
    public int parent() {
        return parent;
    }

    public Vector3fc pivot() {
        return pivot;
    }

    public Vector3fc restRotation() {
        return rest;
    }

    /** A copy of the child joint indices. */
    public int[] children() {
        // The array is cloned so that callers cannot alter the stored children.
        return children.clone();
    }

    /** Whether any mesh group has geometry bound to this joint. */
    public boolean hasGeometry() {
        return geometry;
    }

    void setChildren(int[] children) {
        // The array is stored as given, without copying.
        this.children = children;
    }

    void setGeometry(boolean geometry) {
        this.geometry = geometry;
    }

    @Override
    public String toString() {
        return "Joint[" + name + "]";
    }

}
