package net.lannetra.coolcatcanvas.internal.client.armature;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannetra.coolcatcanvas.api.client.armature.Joint;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.class_2960;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Skins cloth sheets: grids of joints whose corners are blended between their
 * own joint, the joint below, the joint beside and the joint diagonally below,
 * so a sheet bends instead of moving as rigid pieces.
 *
 * <p>
 * Corners that neighbouring joints share at rest are welded together first,
 * so the seams between them stay closed.
 */
final class ArmatureCloth {

    /** Joints blended into each cloth corner. */
    static final int INFLUENCES = 4;

    /** Floats per skinned corner: one {@code (joint, weight, x, y, z)} per influence. */
    static final int CORNER = INFLUENCES * 5;
    /** Floats per skinned face of four corners. */
    static final int FACE = CORNER * 4;

    /** Largest distance, in model pixels, at which corners of neighbouring joints are welded. */
    static final float WELD = 1f;

    private ArmatureCloth() {
    }

    /** Rows of joint indices ({@code -1} where no joint matched); {@code wrap} joins the ends of each row. */
    record Sheet(int[][] grid, boolean wrap) {
    }

    /** Reads the {@code cloth} sheets of a definition; unknown joint names are logged and left as {@code -1}. */
    static List<Sheet> read(class_2960 id, JsonObject root, Map<String, Integer> joints) {
        // Returns an empty list when the definition has no cloth array. Each cloth entry must hold
        // a joints array made of rows of name strings.
        List<Sheet> out = new ArrayList<>();
        if (!root.has("cloth")) return out;

        for (JsonElement element : root.getAsJsonArray("cloth")) {
            JsonObject sheet = element.getAsJsonObject();
            List<int[]> rows = new ArrayList<>();
            for (JsonElement row : sheet.getAsJsonArray("joints")) {
                // Rows may differ in length. Later code checks each column against the row below
                // before using it.
                int[] columns = new int[row.getAsJsonArray().size()];
                int at = 0;
                for (JsonElement name : row.getAsJsonArray()) {
                    Integer joint = joints.get(name.getAsString());
                    if (joint == null) CoolCatCanvas.LOGGER.warn("Armature {}: cloth names no joint called {}", id, name.getAsString());
                    // Unknown names keep their grid slot as -1, so the columns of the other rows
                    // still line up.
                    columns[at++] = joint == null ? -1 : joint;
                }
                rows.add(columns);
            }
            // A sheet with no rows is dropped. Wrap is false unless the sheet gives it.
            if (!rows.isEmpty()) out.add(new Sheet(rows.toArray(int[][]::new), sheet.has("wrap") && sheet.get("wrap").getAsBoolean()));
        }

        return out;
    }

    /**
     * Rest-pose matrix of every joint, built parent first, so parents must come
     * before their children in the list.
     */
    static Matrix4f[] bind(List<Joint> joints) {
        // Filled by joint.index(), which must equal the list position. Otherwise a child reads a
        // null parent matrix.
        Matrix4f[] bind = new Matrix4f[joints.size()];
        for (Joint joint : joints) {
            Matrix4f m = joint.parent() >= 0 ?  new Matrix4f(bind[joint.parent()]) : new Matrix4f();
            // Rotates about the pivot: move it to the origin, rotate in z, y, x order, then move
            // it back. Each matrix builds on its parent's, so a child's rest pose includes every
            // ancestor's turn.
            m.translate(joint.pivot().x(), joint.pivot().y(), joint.pivot().z());
            m.rotateZYX(joint.restRotation().z(), joint.restRotation().y(), joint.restRotation().x());
            m.translate(-joint.pivot().x(), -joint.pivot().y(), -joint.pivot().z());
            bind[joint.index()] = m;
        }
        return bind;
    }

    /**
     * Skinned corners per joint ({@link #FACE} floats per face) for every joint
     * in a sheet, or {@code null} when no sheet skinned anything.
     */
    static float @Nullable[][] skin(List<Joint> joints, Matrix4f[] bind, List<Sheet> sheets, float[][] vertices) {
        if (sheets.isEmpty()) return null;

        // The inverses take a rest-pose corner into each joint's own unposed space, which is what
        // each influence stores.
        Matrix4f[] inverse = new Matrix4f[bind.length];
        for (int j = 0; j < bind.length; j++) inverse[j] = new Matrix4f(bind[j]).invert();

        float[][] bindOut = new float[vertices.length][];
        // Welding comes first so that corners shared across a seam get one rest position and one
        // group before any weights are found.
        Welded welded = weld(bind, sheets, vertices);
        float[][] bindVertex = welded.rest;
        boolean any = false;

        Vector3f world = new Vector3f();
        Vector3f binded = new Vector3f();
        Vector3f axis = new Vector3f();
        Vector3f direction = new Vector3f();
        int[] use = new int[INFLUENCES];
        float[] share = new float[INFLUENCES];

        for (Sheet sheet : sheets) {
            int[][] grid = sheet.grid;
            for (int r = 0; r < grid.length; r++) {
                for (int c = 0; c < grid[r].length; c++) {
                    int self = grid[r][c];
                    // Skips joints that are unknown, have no faces, or were already skinned by an
                    // earlier sheet or grid cell. The first occurrence decides the weights.
                    if (self < 0 || vertices[self] == null || bindOut[self] != null) continue;
                    // Rest-pose pivot of this joint. Every direction and reach below is measured
                    // from it.
                    Vector3f owner = bind[self].transformPosition(new Vector3f(joints.get(self).pivot()));

                    // the joint below: unit direction toward it and its distance
                    int below = (r + 1 < grid.length && c < grid[r + 1].length) ? grid[r + 1][c] : -1;
                    float length = 0;
                    if (below >= 0) {
                        bind[below].transformPosition(axis.set(joints.get(below).pivot())).sub(owner);
                        length = axis.length();
                        // A joint below at the same pivot gives no direction, so it is dropped
                        // rather than divided by almost zero.
                        if (length > 1e-4f) {
                            axis.div(length);
                        } else {
                            below = -1;
                        }
                    }

                    // neighbours in the row, wrapping around if the sheet does
                    int left = c > 0 ? grid[r][c - 1] : (sheet.wrap ? grid[r][grid[r].length - 1] : -1);
                    int right = c + 1 < grid[r].length ? grid[r][c + 1] : (sheet.wrap ? grid[r][0] : -1);
                    // With wrap on a one-column row, both neighbours are the joint itself. They
                    // are cleared so it never leans on itself.
                    if (left == self) left = -1;
                    if (right == self) right = -1;

                    // how far this joint's corners reach toward each neighbour
                    float[] p = vertices[self];
                    // Each face takes 23 floats and has four corners. For example, 46 floats give
                    // 2 faces, 8 corners and 160 output floats.
                    int corners = (p.length / 23) * 4;
                    float[] out = new float[corners * CORNER];
                    float[] reach = new float[2];
                    for (int side = 0; side < 2 ; side++) {
                        int across = side == 0 ? left : right;
                        if (across < 0) continue;
                        bind[across].transformPosition(direction.set(joints.get(across).pivot())).sub(owner);
                        if (direction.length() < 1e-4f) continue;
                        direction.normalize();
                        for (int i = 0 ; i < corners; i++) {
                            world.set(bindVertex[self][i * 3], bindVertex[self][i * 3 + 1], bindVertex[self][i * 3 + 2]);
                            // Reach on a side is the furthest any corner extends toward that
                            // neighbour. It starts at 0, so it is never negative.
                            reach[side] = Math.max(reach[side], binded.set(world).sub(owner).dot(direction));
                        }
                    }

                    for (int face = 0; face < (corners / 4); face++) {
                        for (int corner = 0; corner < 4; corner++) {
                            int v = (face * 4 + corner) * 3;
                            world.set(bindVertex[self][v], bindVertex[self][v + 1], bindVertex[self][v + 2]);

                            // how far down toward the joint below this corner sits
                            binded.set(world).sub(owner);
                            // Fraction of the way to the joint below, clamped to 0..1. For
                            // example, 3 pixels down a 4 pixel gap gives 0.75.
                            float along = below >= 0 ? class_3532.method_15363(binded.dot(axis) / length, 0, 1) : 0;

                            // a corner welded to the joint below hangs from it entirely
                            int kin = welded.root[self][face * 4 + corner];
                            // Lone corners have group -1, and shares is always false for -1.
                            if (below >= 0 && welded.shares(below, kin)) along = 1;

                            // lean toward the nearer side neighbour, at most half way
                            float sway = 0;
                            int joint = -1;
                            for (int side = 0; side < 2; side++) {
                                int across = side == 0 ? left : right;
                                if (across < 0) continue;
                                // The direction is rebuilt on each pass because the division below
                                // scales it in place.
                                bind[across].transformPosition(direction.set(joints.get(across).pivot())).sub(owner);
                                float intervention = direction.length();
                                if (intervention < 1e-4f) continue;
                                // Lean grows with how far the corner reaches out. With no reach,
                                // half the gap to the neighbour is used instead.
                                float t = reach[side] > 1e-4f ? reach[side] : intervention * 0.5f;
                                float lean = welded.shares(across, kin)
                                        ? 0.5f
                                        : 0.5f * class_3532.method_15363(binded.dot(direction.div(intervention)) / t, 0, 1);
                                // The strict comparison keeps the left neighbour on a tie. Sway
                                // never exceeds 0.5.
                                if (lean > sway) {
                                    sway = lean;
                                    joint = across;
                                }
                            }

                            // the joint diagonally below, under the chosen side joint
                            int across = -1;
                            if (joint >= 0 && below >= 0) {
                                // Scans for the chosen joint's column, and the last match wins. No
                                // diagonal is found in the last row or where that column has no
                                // cell below.
                                for (int cc = 0; cc < grid[r].length; cc++) if (grid[r][cc] == joint && r + 1 < grid.length && cc < grid[r + 1].length) across = grid[r + 1][cc];
                            }

                            // These bilinear weights always sum to 1. For example, along 0.25 and
                            // sway 0.5 give 0.375, 0.125, 0.375 and 0.125.
                            use[0] = self; share[0] = (1 - along) * (1 - sway);
                            use[1] = below; share[1] = along * (1 - sway);
                            use[2] = joint; share[2] = (1 - along) * sway;
                            // Without a diagonal joint, its share goes to the joint below.
                            use[3] = across >= 0 ? across : below; share[3] = along * sway;

                            // missing or empty influences hand their weight to the joint itself
                            int o = (face * 4 + corner) * CORNER;
                            for (int i = 0; i < INFLUENCES; i++) {
                                int j = use[i];
                                // A reassigned slot uses self so the inverse lookup stays in
                                // range, and its weight moves to slot 0.
                                if (j < 0 || share[i] <= 0) {
                                    if (share[i] > 0) share[0] += share[i];
                                    share[i] = 0;
                                    j = self;
                                }
                                inverse[j].transformPosition(binded.set(world));
                                out[o + i * 5] = j;
                                out[o + i * 5 + 1] = share[i];
                                out[o + i * 5 + 2] = binded.x;
                                out[o + i * 5 + 3] = binded.y;
                                out[o + i * 5 + 4] = binded.z;
                            }
                            // Slot 0 was written before later slots added weight to it, so its
                            // weight is written again here.
                            out[o + 1] = share[0];
                        }
                    }

                    bindOut[self] = out;
                    any = true;
                }
            }
        }

        // Also null when every sheet joint lacked faces.
        return any ? bindOut : null;
    }

    record Welded(float[][] rest, int[][] root, Set<Integer>[] roots) {
        /** Whether {@code joint} has a corner in the welded group {@code root}. */
        boolean shares(int joint, int root) {
            return root >= 0 && roots[joint] != null && roots[joint].contains(root);
        }
    }

    /**
     * Rest positions of every sheet corner. Corners that neighbouring joints
     * share are merged into one group, moved to the group's average and given
     * its root; corners that stay alone get root {@code -1}.
     */
    static Welded weld(Matrix4f[] bind, List<Sheet> sheets, float[][] vertices) {
        // Per joint: the rest position of each corner, its distinct positions, and for each corner
        // the index of its distinct position.
        float[][] rest = new float[vertices.length][];
        float[][] unique = new float[vertices.length][];
        int[][] which = new int[vertices.length][];
        Vector3f world = new Vector3f();

        for (Sheet sheet : sheets) {
            int[][] grid = sheet.grid;
            for (int[] row : grid) {
                for (int joint : row) {
                    if (joint < 0 || vertices[joint] == null || rest[joint] != null) continue;
                    // Same 23-float face layout as skin. Corner c starts at (c / 4) * 23 + (c % 4)
                    // * 5, so corner 5 starts at 28.
                    int corners = (vertices[joint].length / 23) * 4;
                    rest[joint] = new float[corners * 3];
                    which[joint] = new int[corners];
                    // distinct corner positions of this joint; coinciding corners share one
                    float[] posed = new float[corners * 3];
                    int posedCount = 0;
                    for (int c = 0; c < corners; c++) {
                        int o = (c / 4) * 23 + (c % 4) * 5;
                        bind[joint].transformPosition(world.set(vertices[joint][o], vertices[joint][o + 1], vertices[joint][o + 2]));
                        rest[joint][c * 3] = world.x;
                        rest[joint][c * 3 + 1] = world.y;
                        rest[joint][c * 3 + 2] = world.z;
                        int found = -1;
                        for (int u = 0; u < posedCount && found < 0; u++) {
                            // A squared distance under 1e-8 (about 1e-4 pixels) counts as one
                            // point, so a joint's own coinciding corners share one slot.
                            if (world.distanceSquared(posed[u * 3], posed[u * 3 + 1], posed[u * 3 + 2]) < 1e-8f) {
                                found = u;
                            }
                        }
                        if (found < 0) {
                            found = posedCount++;
                            posed[found * 3] = world.x;
                            posed[found * 3 + 1] = world.y;
                            posed[found * 3 + 2] = world.z;
                        }
                        which[joint][c] = found;
                    }
                    unique[joint] = Arrays.copyOf(posed, posedCount * 3);
                }
            }
        }

        // union-find over the distinct corners of every joint, each its own root at first
        int[] offset = new int[vertices.length + 1];
        // offset[j] is joint j's first union-find slot. For example, joints with 3 and 5 distinct
        // corners get offsets 0, 3 and 8.
        for (int j = 0; j < vertices.length; j++) offset[j + 1] = offset[j] + (unique[j] == null ? 0 : unique[j].length / 3);
        int[] parent = new int[offset[vertices.length]];
        for (int i = 0; i < parent.length; i++) parent[i] = i;

        boolean joined = false;
        for (Sheet sheet : sheets) {
            int[][] grid = sheet.grid;
            for (int r = 0; r < grid.length; r++) {
                for (int c = 0; c < grid[r].length; c++) {
                    int j = grid[r][c];
                    if (j < 0 || unique[j] == null) continue;
                    // right, down and both diagonals down: every neighbouring pair once
                    for (int[] n : NEIGHBOURS) {
                        int rr = r + n[0];
                        int cc = c + n[1];
                        if (rr >= grid.length) continue;
                        int width = grid[rr].length;
                        if (cc < 0 || cc >= width) {
                            if (!sheet.wrap || width == 0) continue;
                            // Wrapping maps column -1 to the last column and column width to 0.
                            // For example, with width 6, -1 becomes 5.
                            cc = Math.floorMod(cc, width);
                        }
                        int other = grid[rr][cc];
                        // A joint next to itself, or one with no faces, is never joined.
                        if (other < 0 || other == j || unique[other] == null) continue;
                        joined |= join(unique, offset, parent, j, other);
                    }
                }
            }
        }

        int[][] roots = new int[vertices.length][];
        Set<Integer>[] sets = new Set[vertices.length];
        // nothing welded: rest stays as read and no corner has a group
        if (!joined) {
            for (int j = 0; j < vertices.length; j++) {
                // Every corner gets root -1. The sets stay null, so shares is false for every
                // joint.
                if (which[j] != null) Arrays.fill(roots[j] = new int[which[j].length], -1);
            }
            return new Welded(rest, roots, sets);
        }

        // a welded corner stands at the average of its group
        float[] seek = new float[parent.length * 3];
        int[] kin = new int[parent.length];
        for (int joint = 0; joint < vertices.length; joint++) {
            if (unique[joint] == null) continue;
            for (int u = 0; u < unique[joint].length / 3; u++) {
                // Sums are collected per group root, and kin counts the distinct corners in each
                // group.
                int root = find(parent, offset[joint] + u);
                seek[root * 3] += unique[joint][u * 3];
                seek[root * 3 + 1] += unique[joint][u * 3 + 1];
                seek[root * 3 + 2] += unique[joint][u * 3 + 2];
                kin[root]++;
            }
        }

        for (int joint = 0; joint < vertices.length; joint++) {
            if (unique[joint] == null) continue;
            roots[joint] = new int[which[joint].length];
            sets[joint] = new HashSet<>();
            for (int c = 0; c < which[joint].length; c++) {
                int root = find(parent, offset[joint] + which[joint][c]);
                // A group with one distinct corner was never welded. It gets -1 and keeps its own
                // position.
                roots[joint][c] = kin[root] < 2 ? -1 : root;
                if (kin[root] >= 2) {
                    sets[joint].add(root);
                    // Every joint's corner in a group moves to the same mean, which closes the
                    // seam.
                    rest[joint][c * 3] = seek[root * 3] / kin[root];
                    rest[joint][c * 3 + 1] = seek[root * 3 + 1] / kin[root];
                    rest[joint][c * 3 + 2] = seek[root * 3 + 2] / kin[root];
                }
            }
        }

        return new Welded(rest, roots, sets);
    }

    private static final int[][] NEIGHBOURS = { {0, 1}, {1, 0}, {1, 1}, {1, -1} };

    /**
     * Welds the mutual nearest distinct corners of a and b that lie within WELD. Returns true if
     * any pair qualified, even if the pair was already grouped.
     */
    private static boolean join(float[][] vertices, int[] offset, int[] parent, int a, int b) {
        boolean any = false;
        int na = vertices[a].length / 3;
        int nb = vertices[b].length / 3;
        for (int i = 0; i < na; i++) {
            int m = nearest(vertices[b], nb, vertices[a], i);
            // only mutual nearest corners within reach are welded
            if (m < 0 || nearest(vertices[a], na, vertices[b], m) != i) continue;
            float dx = vertices[a][i * 3] - vertices[b][m * 3];
            float dy = vertices[a][i * 3 + 1] - vertices[b][m * 3 + 1];
            float dz = vertices[a][i * 3 + 2] - vertices[b][m * 3 + 2];
            // Compared squared, so a WELD of 1 welds corners up to 1 pixel apart.
            if (dx * dx + dy * dy + dz * dz > WELD * WELD) continue;
            int x = find(parent, offset[a] + i);
            int y = find(parent, offset[b] + m);
            // Links roots only, with no ranking. find shortens the chains later.
            if (x != y) parent[x] = y;
            any = true;
        }
        return any;
    }

    /**
     * Index of the point in within that is closest to point which of near. The first wins on a
     * tie, and the result is -1 only when count is 0.
     */
    private static int nearest(float[] within, int count, float[] near, int which) {
        int best = -1;
        float distance = Float.MAX_VALUE;
        for (int u = 0; u < count; u++) {
            float dx = within[u * 3] - near[which * 3];
            float dy = within[u * 3 + 1] - near[which * 3 + 1];
            float dz = within[u * 3 + 2] - near[which * 3 + 2];
            float d = dx * dx + dy * dy + dz * dz;
            if (d < (distance)) {
                distance = d;
                best = u;
            }
        }
        return best;
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving: each visited slot is pointed at its grandparent, which flattens chains
            // for later lookups.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }
}
