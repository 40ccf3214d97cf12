package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Which joints are affected, resolved per rig by <b>joint name</b>.
 * {@link #all} touches everything; named roots include their descendants
 * unless {@link #only} restricts the mask to the named joints alone.
 *
 * <pre>{@code
 * JointMask.of("leftArm", "leftSleeve").except("leftHand")
 * }</pre>
 */
public final class JointMask {
    /**
     * Empty roots mean every joint in resolve(). So of() and only() with no names behave like
     * all().
     */
    private static final JointMask ALL = new JointMask(List.of(), false, List.of());
    private final List<String> roots;
    private final boolean exact;
    private final List<String> excluded;
    /**
     * Only one rig is cached. Alternating between two rigs recomputes on every call.
     */
    private BakedArmature cachedArmature;
    private boolean[] cached;

    private JointMask(List<String> roots, boolean exact, List<String> excluded) {
        this.roots = roots;
        this.exact = exact;
        this.excluded = excluded;
    }

    /** Every joint of every rig. */
    public static JointMask all() {
        return ALL;
    }

    /** The named joints and all their descendants. */
    public static JointMask of(String... joints) {
        return new JointMask(List.of(joints), false, List.of());
    }

    /** Exactly the named joints — no inheritance downward. */
    public static JointMask only(String... joints) {
        return new JointMask(List.of(joints), true, List.of());
    }

    /** A copy of this mask minus the named joints and their subtrees. */
    public JointMask except(String... joints) {
        List<String> more = new ArrayList<>(excluded);
        more.addAll(Arrays.asList(joints));
        return new JointMask(roots, exact, List.copyOf(more));
    }

    /** The per-joint membership for a rig (cached against the last rig seen).
     *  Unknown names simply match nothing. */
    public synchronized boolean[] resolve(BakedArmature armature) {
        if (armature == cachedArmature) return cached;
        int n = armature.jointCount();
        boolean[] in = new boolean[n];
        Set<String> roots = Set.copyOf(this.roots);
        for (int j = 0; j < n; j++) {
            if (roots.isEmpty()) {
                in[j] = true; // all() — every joint of every rig
                continue;
            }
            if (exact) {
                in[j] = roots.contains(armature.joint(j).name());
                continue;
            }
            int at = j;
            // This walks up from j until a named root is found or the chain ends.
            while (at >= 0) {
                if (roots.contains(armature.joint(at).name())) {
                    in[j] = true;
                    break;
                }
                at = armature.joint(at).parent();
            }
        }
        // Exclusions run after inclusion, so except() wins over of() and only(). An exclusion
        // removes the whole subtree even in exact mode.
        for (String name : excluded) {
            int at = armature.jointIndex(name);
            if (at < 0) continue; // a rig without the joint is untouched
            for (int j = 0; j < n; j++) {
                if (armature.isWithin(j, at)) in[j] = false;
            }
        }
        cachedArmature = armature;
        cached = in;
        return in;
    }
}
