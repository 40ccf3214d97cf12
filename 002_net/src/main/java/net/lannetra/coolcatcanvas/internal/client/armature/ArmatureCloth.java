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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The armature's cloth: joints laid out in sheets, whose face corners are skinned to blend
 * between a joint, the joint below it and a neighbour beside it.
 */
final class ArmatureCloth {
    /**
     * Joints a corner answers to: its own, the one below it, one neighbour beside it and that
     * neighbour's joint below.
     */
    static final int INFLUENCES = 4;

    /**
     * The floats one corner costs: for every {@link #INFLUENCES} joint, the joint index, its
     * weight and the point in that joint's space.
     */
    static final int CORNER = 5 * INFLUENCES;

    /**
     * The floats one face costs: four corners.
     */
    static final int FACE = 4 * CORNER;

    /**
     * How near two points of neighbouring joints must be to be welded into one point.
     */
    static final float WELD = 1;

    private ArmatureCloth() {
    }

    /**
     * A sheet as the asset authored it: joints laid out on a grid, optionally wrapping around
     * its rows. Indices are into the armature; {@code -1} marks a name that matched no joint.
     */
    record Sheet(int[][] grid, boolean wrap) {
    }

    /**
     * The sheets the definition declares under {@code cloth}. Unknown joint names are logged
     * and kept as {@code -1}.
     */
    static List<Sheet> read(final ResourceLocation id, final JsonObject definition, final Map<String, Integer> index) {
        List<Sheet> sheets = new ArrayList<>();
        if (!definition.has("cloth")) {
            return sheets;
        }

        for (JsonElement element : definition.getAsJsonArray("cloth")) {
            JsonObject sheet = element.getAsJsonObject();
            List<int[]> rows = new ArrayList<>();
            for (JsonElement row : sheet.getAsJsonArray("joints")) {
                int[] columns = new int[row.getAsJsonArray().size()];
                int column = 0;
                for (JsonElement name : row.getAsJsonArray()) {
                    Integer joint = index.get(name.getAsString());
                    if (joint == null) {
                        CoolCatCanvas.LOGGER.warn("Armature {}: cloth names no joint called {}", id, name.getAsString());
                    }
                    // Unknown names stay as -1 so every other joint keeps its column in the grid.
                    columns[column++] = joint == null ? -1 : joint;
                }
                rows.add(columns);
            }

            // A sheet with no rows is dropped.
            if (!rows.isEmpty()) {
                sheets.add(new Sheet(rows.toArray(int[][]::new), sheet.has("wrap") && sheet.get("wrap").getAsBoolean()));
            }
        }
        return sheets;
    }

    /**
     * The joints' rest transforms in model space. Expects parents to come before their
     * children.
     */
    static Matrix4f[] bind(final List<Joint> joints) {
        Matrix4f[] bind = new Matrix4f[joints.size()];
        for (Joint joint : joints) {
            // The parent's entry must already be filled; a child listed before its parent copies a
            // null matrix and throws. Joint indices must be below the list size.
            Matrix4f m = joint.parent() >= 0 ? new Matrix4f(bind[joint.parent()]) : new Matrix4f();
            float px = joint.pivot().x();
            float py = joint.pivot().y();
            float pz = joint.pivot().z();
            // Rotates about the pivot: move to it, apply the rest rotation, move back.
            m.translate(px, py, pz)
                .rotateZYX(joint.restRotation().z(), joint.restRotation().y(), joint.restRotation().x())
                .translate(-px, -py, -pz);
            bind[joint.index()] = m;
        }
        return bind;
    }

    /**
     * One skin array per cloth joint - a joint, a weight and a point for every influence of
     * every corner - or {@code null} when no joint was skinned.
     */
    static float @Nullable [][] skin(
        final List<Joint> joints,
        final Matrix4f[] bind,
        final List<Sheet> sheets,
        final float[][] packed
    ) {
        if (sheets.isEmpty()) {
            return null;
        }

        // Inverse binds take model-space rest points into each joint's own space for the skin.
        Matrix4f[] inverse = new Matrix4f[bind.length];
        for (int j = 0; j < bind.length; j++) {
            inverse[j] = new Matrix4f(bind[j]).invert();
        }

        float[][] out = new float[packed.length][];

        // Corners of neighbouring joints that meet are welded to one shared rest position
        Welded welded = weld(bind, sheets, packed);
        float[][] rest = welded.rest;
        boolean any = false;
        Vector3f point = new Vector3f();
        Vector3f local = new Vector3f();
        Vector3f down = new Vector3f();
        Vector3f toward = new Vector3f();
        int[] who = new int[INFLUENCES];
        float[] weight = new float[INFLUENCES];

        for (Sheet sheet : sheets) {
            int[][] grid = sheet.grid;
            for (int r = 0; r < grid.length; r++) {
                for (int c = 0; c < grid[r].length; c++) {
                    int j = grid[r][c];
                    // A joint found in several cells or sheets is skinned once, at its first cell.
                    if (j < 0 || packed[j] == null || out[j] != null) {
                        continue;
                    }

                    // The joint below in the grid, and the direction toward it
                    Vector3f pivot = bind[j].transformPosition(new Vector3f(joints.get(j).pivot()));
                    // There is no joint below when the next row is too short to reach this column.
                    int below = r + 1 < grid.length && c < grid[r + 1].length ? grid[r + 1][c] : -1;
                    float length = 0;
                    if (below >= 0) {
                        bind[below].transformPosition(down.set(joints.get(below).pivot())).sub(pivot);
                        length = down.length();
                        // A joint below at the same pivot gives no direction, so it is treated as
                        // absent.
                        if (length > 1.0E-4F) {
                            down.div(length);
                        } else {
                            below = -1;
                        }
                    }

                    // The neighbours in the row, wrapping around its ends when the sheet wraps
                    int left = c > 0 ? grid[r][c - 1] : sheet.wrap ? grid[r][grid[r].length - 1] : -1;
                    int right = c + 1 < grid[r].length ? grid[r][c + 1] : sheet.wrap ? grid[r][0] : -1;
                    // In a wrapping row of one, the joint is its own neighbour; that is dropped.
                    if (left == j) {
                        left = -1;
                    }
                    if (right == j) {
                        right = -1;
                    }

                    // The farthest this joint's corners reach toward each neighbour
                    float[] faces = packed[j];
                    int count = faces.length / ArmatureMesh.STRIDE;
                    float[] skin = new float[count * FACE];
                    float[] reach = new float[2];
                    for (int side = 0; side < 2; side++) {
                        int other = side == 0 ? left : right;
                        if (other < 0) {
                            continue;
                        }

                        bind[other].transformPosition(toward.set(joints.get(other).pivot())).sub(pivot);
                        // A neighbour at the same pivot gives no direction and is skipped.
                        if (toward.length() < 1.0E-4F) {
                            continue;
                        }

                        toward.normalize();
                        for (int corner = 0; corner < count * 4; corner++) {
                            point.set(rest[j][corner * 3], rest[j][corner * 3 + 1], rest[j][corner * 3 + 2]);
                            // Reach is the largest projection of any corner along the neighbour's
                            // direction; it stays 0 when every corner lies behind the pivot.
                            reach[side] = Math.max(reach[side], local.set(point).sub(pivot).dot(toward));
                        }
                    }

                    for (int f = 0; f < count; f++) {
                        for (int k = 0; k < 4; k++) {
                            // How far down toward the joint below the corner sits, 0 to 1
                            int at = (f * 4 + k) * 3;
                            point.set(rest[j][at], rest[j][at + 1], rest[j][at + 2]);
                            local.set(point).sub(pivot);
                            // The projection over the gap to the joint below, clamped: a gap of 4
                            // with a projection of 1 gives 0.25.
                            float a = below >= 0 ? Mth.clamp(local.dot(down) / length, 0, 1) : 0;

                            // A corner welded to the joint below follows it fully
                            int root = welded.root[j][f * 4 + k];
                            if (below >= 0 && welded.shares(below, root)) {
                                a = 1;
                            }
                            float b = 0;
                            int beside = -1;
                            for (int side = 0; side < 2; side++) {
                                int other = side == 0 ? left : right;
                                if (other < 0) {
                                    continue;
                                }

                                bind[other].transformPosition(toward.set(joints.get(other).pivot())).sub(pivot);
                                float gap = toward.length();
                                if (gap < 1.0E-4F) {
                                    continue;
                                }

                                // How far the corner leans toward this neighbour, at most half;
                                // a corner welded to the neighbour leans the full half
                                float edge = reach[side] > 1.0E-4F ? reach[side] : gap * 0.5F;
                                float lean = welded.shares(other, root)
                                    ? 0.5F
                                    : Mth.clamp(local.dot(toward.div(gap)) / edge, 0, 1) * 0.5F;
                                // Only the side leaning most is kept; on a tie the left one wins,
                                // since the test is strict.
                                if (lean > b) {
                                    b = lean;
                                    beside = other;
                                }
                            }

                            // The joint below the chosen neighbour, if the grid has one
                            int besideBelow = -1;
                            if (beside >= 0 && below >= 0) {
                                // If the neighbour appears twice in the row, the last match
                                // decides its joint below.
                                for (int cc = 0; cc < grid[r].length; cc++) {
                                    if (grid[r][cc] == beside && r + 1 < grid.length && cc < grid[r + 1].length) {
                                        besideBelow = grid[r + 1][cc];
                                    }
                                }
                            }

                            who[0] = j;
                            // Bilinear weights that always sum to 1: a = 0.25, b = 0.5 gives
                            // 0.375, 0.125, 0.375, 0.125.
                            weight[0] = (1 - a) * (1 - b);
                            who[1] = below;
                            weight[1] = a * (1 - b);
                            who[2] = beside;
                            weight[2] = (1 - a) * b;
                            // Without a joint below the neighbour, the corner's own joint below
                            // takes that weight.
                            who[3] = besideBelow >= 0 ? besideBelow : below;
                            weight[3] = a * b;

                            int o = (f * 4 + k) * CORNER;
                            for (int i = 0; i < INFLUENCES; i++) {
                                int joint = who[i];
                                // Index 0 is written first, so weight handed over by later
                                // influences lands after its weight was stored; the slot is
                                // rewritten once the loop ends.
                                if (joint < 0 || weight[i] <= 0) {
                                    // A missing influence hands its weight to the corner's own joint
                                    if (weight[i] > 0) {
                                        weight[0] += weight[i];
                                    }
                                    weight[i] = 0;
                                    joint = j;
                                }
                                // A dropped influence still stores the point, in the corner's own
                                // joint's space, with weight 0.
                                inverse[joint].transformPosition(local.set(point));
                                skin[o + i * 5] = joint;
                                skin[o + i * 5 + 1] = weight[i];
                                skin[o + i * 5 + 2] = local.x;
                                skin[o + i * 5 + 3] = local.y;
                                skin[o + i * 5 + 4] = local.z;
                            }
                            // Rewrites the own joint's weight to include any weight handed over by
                            // missing influences.
                            skin[o + 1] = weight[0];
                        }
                    }

                    out[j] = skin;
                    any = true;
                }
            }
        }
        // Null when every cloth joint was skipped.
        return any ? out : null;
    }

    /**
     * What welding found: every corner's rest point, moved to the average of the points it was
     * welded with, and which weld each corner belongs to.
     *
     * @param rest  Joint - corner xyz, at rest
     * @param root  Joint - corner - root, or {@code -1} for a corner welded to nothing
     * @param roots Which roots a joint's corners belong to
     */
    record Welded(float[][] rest, int[][] root, Set<Integer>[] roots) {
        /**
         * Whether one of {@code joint}'s corners belongs to {@code root}.
         */
        boolean shares(final int joint, final int root) {
            // A corner welded to nothing (-1) never matches, nor does a joint with no set.
            return root >= 0 && roots[joint] != null && roots[joint].contains(root);
        }
    }

    /**
     * Finds each joint's distinct corner points, joins points of neighbouring grid joints with
     * union-find, then moves every welded corner to its group's average.
     */
    static Welded weld(final Matrix4f[] bind, final List<Sheet> sheets, final float[][] packed) {
        float[][] rest = new float[packed.length][];
        float[][] unique = new float[packed.length][]; // distinct points, xyz each
        int[][] which = new int[packed.length][]; // corner -> its point

        Vector3f point = new Vector3f();
        for (Sheet sheet : sheets) {
            for (int[] row : sheet.grid) {
                for (int j : row) {
                    if (j < 0 || packed[j] == null || rest[j] != null) {
                        continue;
                    }

                    // Four corners per face.
                    int corners = packed[j].length / ArmatureMesh.STRIDE * 4;
                    rest[j] = new float[corners * 3];
                    which[j] = new int[corners];
                    float[] distinct = new float[corners * 3];
                    int n = 0;
                    for (int c = 0; c < corners; c++) {
                        // The corner's position in model space at rest
                        int at = c / 4 * ArmatureMesh.STRIDE + c % 4 * 5;
                        bind[j].transformPosition(point.set(packed[j][at], packed[j][at + 1], packed[j][at + 2]));
                        rest[j][c * 3] = point.x;
                        rest[j][c * 3 + 1] = point.y;
                        rest[j][c * 3 + 2] = point.z;

                        int found = -1;
                        for (int u = 0; u < n && found < 0; u++) {
                            // A squared distance of 1.0E-8 is a distance of 1.0E-4, so coincident
                            // corners within one joint share one point.
                            if (point.distanceSquared(distinct[u * 3], distinct[u * 3 + 1], distinct[u * 3 + 2]) < 1.0E-8F) {
                                found = u;
                            }
                        }
                        if (found < 0) {
                            found = n++;
                            distinct[found * 3] = point.x;
                            distinct[found * 3 + 1] = point.y;
                            distinct[found * 3 + 2] = point.z;
                        }
                        which[j][c] = found;
                    }
                    unique[j] = Arrays.copyOf(distinct, n * 3);
                }
            }
        }

        // Global ids for the points, so the join can work across joints
        int[] base = new int[packed.length + 1];
        for (int j = 0; j < packed.length; j++) {
            base[j + 1] = base[j] + (unique[j] == null ? 0 : unique[j].length / 3);
        }
        int[] parent = new int[base[packed.length]];
        for (int i = 0; i < parent.length; i++) {
            parent[i] = i;
        }

        boolean joined = false;
        for (Sheet sheet : sheets) {
            int[][] grid = sheet.grid;
            for (int r = 0; r < grid.length; r++) {
                for (int c = 0; c < grid[r].length; c++) {
                    int j = grid[r][c];
                    if (j < 0 || unique[j] == null) {
                        continue;
                    }

                    // Right, down, down-right and down-left only, so each pair of neighbouring
                    // cells is visited once, from the upper or left cell.
                    for (int[] step : NEIGHBOURS) {
                        int rr = r + step[0];
                        int cc = c + step[1];
                        // Rows never wrap; only columns do.
                        if (rr >= grid.length) {
                            continue;
                        }

                        int width = grid[rr].length;
                        if (cc < 0 || cc >= width) {
                            if (!sheet.wrap || width == 0) {
                                continue;
                            }
                            // floorMod maps -1 to width - 1 and width to 0.
                            cc = Math.floorMod(cc, width);
                        }

                        int other = grid[rr][cc];
                        if (other >= 0 && other != j && unique[other] != null) {
                            joined |= join(unique, base, parent, j, other);
                        }
                    }
                }
            }
        }

        int[][] roots = new int[packed.length][];
        Set<Integer>[] sets = new Set[packed.length];
        // With no joins every corner is welded to nothing and the sets stay null, so shares is
        // always false.
        if (!joined) {
            for (int j = 0; j < packed.length; j++) {
                if (which[j] != null) {
                    roots[j] = new int[which[j].length];
                    Arrays.fill(roots[j], -1);
                }
            }
            return new Welded(rest, roots, sets);
        }

        // Sum and count of the points in each root, for averaging
        float[] sum = new float[parent.length * 3];
        int[] members = new int[parent.length];

        for (int j = 0; j < packed.length; j++) {
            if (unique[j] != null) {
                for (int u = 0; u < unique[j].length / 3; u++) {
                    int root = find(parent, base[j] + u);
                    sum[root * 3] += unique[j][u * 3];
                    sum[root * 3 + 1] += unique[j][u * 3 + 1];
                    sum[root * 3 + 2] += unique[j][u * 3 + 2];
                    members[root]++;
                }
            }
        }

        for (int j = 0; j < packed.length; j++) {
            if (unique[j] == null) {
                continue;
            }

            roots[j] = new int[which[j].length];
            sets[j] = new HashSet<>();
            for (int c = 0; c < which[j].length; c++) {
                int root = find(parent, base[j] + which[j][c]);
                // A group of one point is no weld; that corner keeps its own rest position.
                roots[j][c] = members[root] < 2 ? -1 : root;
                if (members[root] >= 2) {
                    sets[j].add(root);
                    rest[j][c * 3] = sum[root * 3] / members[root];
                    rest[j][c * 3 + 1] = sum[root * 3 + 1] / members[root];
                    rest[j][c * 3 + 2] = sum[root * 3 + 2] / members[root];
                }
            }
        }

        return new Welded(rest, roots, sets);
    }

    /**
     * Row and column steps used by weld; order does not change the result.
     */
    private static final int[][] NEIGHBOURS = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};

    /**
     * Joins a's points to b's, mutual nearest neighbours within {@link #WELD} only.
     */
    private static boolean join(final float[][] unique, final int[] base, final int[] parent, final int a, final int b) {
        boolean any = false;
        int na = unique[a].length / 3;
        int nb = unique[b].length / 3;
        for (int i = 0; i < na; i++) {
            int near = nearest(unique[b], nb, unique[a], i);
            // Points are joined only when each is the other's nearest, so one point cannot be
            // joined to several points of the other joint.
            if (near >= 0 && nearest(unique[a], na, unique[b], near) == i) {
                float dx = unique[a][i * 3] - unique[b][near * 3];
                float dy = unique[a][i * 3 + 1] - unique[b][near * 3 + 1];
                float dz = unique[a][i * 3 + 2] - unique[b][near * 3 + 2];
                if (dx * dx + dy * dy + dz * dz > WELD * WELD) {
                    continue;
                }

                int x = find(parent, base[a] + i);
                int y = find(parent, base[b] + near);
                if (x != y) {
                    // Links the two roots, merging the groups.
                    parent[x] = y;
                }
                // Counts as a join even when the two points were already in one group.
                any = true;
            }
        }
        return any;
    }

    private static int nearest(final float[] in, final int n, final float[] of, final int i) {
        int best = -1;
        // With no points, -1 is returned.
        float bestD = Float.MAX_VALUE;
        for (int u = 0; u < n; u++) {
            float dx = in[u * 3] - of[i * 3];
            float dy = in[u * 3 + 1] - of[i * 3 + 1];
            float dz = in[u * 3 + 2] - of[i * 3 + 2];
            float d = dx * dx + dy * dy + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = u;
            }
        }
        return best;
    }

    private static int find(final int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving: each visited entry is pointed at its grandparent, so later finds take
            // fewer steps.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }
}
