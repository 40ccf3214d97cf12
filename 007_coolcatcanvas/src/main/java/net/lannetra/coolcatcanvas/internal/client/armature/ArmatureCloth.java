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
 * Cloth skinning: reads cloth sheets from an armature definition, welds the corners of neighbouring
 * joints together and works out four joint influences for every corner.
 *
 * <p>{@link #CORNER}, {@link #FACE}, {@link #INFLUENCES} describe the packed skin layout.</p>
 */
final class ArmatureCloth {

    private ArmatureCloth() {
    }

    /**
     * Influences per corner.
     */
    static final int INFLUENCES = 4;

    /**
     * Floats per corner: four influences, each {@code joint, weight, x, y, z} in the joint's own space.
     */
    static final int CORNER = 20;

    /**
     * Floats per face: a quad has four corners.
     */
    static final int FACE = CORNER * 4;

    /**
     * Largest squared distance between two vertices of neighbouring joints that are still welded.
     */
    static final float WELD = 1.0f;

    /**
     * One cloth sheet: rows of joint indices ({@code -1} for unknown names), optionally wrapping around
     * at the ends of each row.
     */
    record Sheet(int[][] grid, boolean wrap) {
    }

    /**
     * Reads the {@code cloth} node. Unknown joint names become {@code -1}, empty sheets are dropped.
     */
    static List<Sheet> read(ResourceLocation id, JsonObject json, Map<String, Integer> names) {
        List<Sheet> sheets = new ArrayList<>();
        if (!json.has("cloth")) return sheets;
        for (JsonElement piece : json.getAsJsonArray("cloth")) {
            JsonObject sheet = piece.getAsJsonObject();
            List<int[]> rows = new ArrayList<>();
            for (JsonElement row : sheet.getAsJsonArray("joints")) {
                int[] columns = new int[row.getAsJsonArray().size()];
                int c = 0;
                for (JsonElement name : row.getAsJsonArray()) {
                    Integer joint = names.get(name.getAsString());
                    if (joint == null) {
                        CoolCatCanvas.LOGGER.warn("Armature {}: cloth names no joint called {}", id, name.getAsString());
                    }
                    // Unknown names stay in the row as -1 so column positions stay aligned with
                    // the other rows.
                    columns[c++] = joint == null ? -1 : joint;
                }
                rows.add(columns);
            }
            // Sheets without rows are dropped. Rows of zero length are kept.
            if (!rows.isEmpty()) {
                // wrap is false when absent.
                sheets.add(new Sheet(rows.toArray(int[][]::new), sheet.has("wrap") && sheet.get("wrap").getAsBoolean()));
            }
        }
        return sheets;
    }

    /**
     * The bind transform of each joint: its accumulated parent transform and its rest angles.
     */
    static Matrix4f[] bind(List<Joint> joints) {
        // Parents must come before their children in the list, since a child copies
        // bind[parent()].
        Matrix4f[] bind = new Matrix4f[joints.size()];
        for (Joint joint : joints) {
            Matrix4f m = joint.parent() >= 0 ? new Matrix4f(bind[joint.parent()]) : new Matrix4f();
            float px = joint.pivot().x();
            float py = joint.pivot().y();
            float pz = joint.pivot().z();
            // Rotates about the pivot rather than the origin.
            m.translate(px, py, pz)
                    .rotateZYX(joint.restRotation().z(), joint.restRotation().y(), joint.restRotation().x())
                    .translate(-px, -py, -pz);
            bind[joint.index()] = m;
        }
        return bind;
    }

    /**
     * Works out the influences of every corner of every cloth joint: blended between the joint, the
     * joint below it in its column, the nearer side neighbour in its row and the joint below that.
     *
     * @return per joint, {@link #CORNER} floats for each corner, {@code null} if nothing was skinned
     */
    static float @Nullable [][] skin(List<Joint> joints, Matrix4f[] bind, List<Sheet> sheets, float[][] packed) {
        // No sheets means no cloth, so null.
        if (sheets.isEmpty()) return null;
        Matrix4f[] inverse = new Matrix4f[bind.length];
        // Inverses let each corner be stored in the space of every joint that influences it.
        for (int j = 0; j < bind.length; j++) inverse[j] = new Matrix4f(bind[j]).invert();

        float[][] out = new float[packed.length][];
        Welded welded = weld(bind, sheets, packed);
        float[][] rest = welded.rest;
        boolean any = false;

        // Scratch values, reused for every corner.
        Vector3f point = new Vector3f(), local = new Vector3f(), down = new Vector3f(), toward = new Vector3f();
        int[] who = new int[4];
        float[] weight = new float[4];
        for (Sheet sheet : sheets) {
            int[][] grid = sheet.grid;
            for (int r = 0; r < grid.length; r++) {
                for (int c = 0; c < grid[r].length; c++) {
                    int j = grid[r][c];
                    // Skips unknown joints and joints without faces. A joint listed twice is
                    // skinned only at its first place.
                    if (j < 0 || packed[j] == null || out[j] != null) continue;
                    Vector3f pivot = bind[j].transformPosition(new Vector3f(joints.get(j).pivot()));

                    // Rows may differ in length. A shorter row below means there is no joint
                    // below.
                    int below = r + 1 < grid.length && c < grid[r + 1].length ? grid[r + 1][c] : -1;
                    float length = 0;
                    if (below >= 0) {
                        bind[below].transformPosition(down.set(joints.get(below).pivot())).sub(pivot);
                        length = down.length();
                        // A joint below sitting on this pivot is dropped to avoid dividing by a
                        // near-zero length.
                        if (length > 1.0e-4f) down.div(length);
                        else below = -1;
                    }

                    // Neighbours along the row, wrapping around if the sheet wraps.
                    int left = c > 0 ? grid[r][c - 1] : sheet.wrap ? grid[r][grid[r].length - 1] : -1;
                    int right = c + 1 < grid[r].length ? grid[r][c + 1] : sheet.wrap ? grid[r][0] : -1;
                    // With wrap, a one-column row names the joint as its own neighbour, so it is
                    // dropped.
                    if (left == j) left = -1;
                    if (right == j) right = -1;

                    // How far this joint's corners reach towards each side neighbour.
                    float[] faces = packed[j];
                    // Each face in packed takes 23 floats.
                    int count = faces.length / 23;
                    float[] skin = new float[count * FACE];
                    float[] reach = new float[2];
                    // reach is the farthest any rest corner projects towards each side neighbour.
                    // Side weight ramps up over that distance.
                    for (int side = 0; side < 2; side++) {
                        int other = side == 0 ? left : right;
                        if (other < 0) continue;
                        bind[other].transformPosition(toward.set(joints.get(other).pivot())).sub(pivot);
                        if (toward.length() < 1.0e-4f) continue;
                        toward.normalize();
                        for (int corner = 0; corner < count * 4; corner++) {
                            point.set(rest[j][corner * 3], rest[j][corner * 3 + 1], rest[j][corner * 3 + 2]);
                            reach[side] = Math.max(reach[side], local.set(point).sub(pivot).dot(toward));
                        }
                    }

                    for (int f = 0; f < count; f++) {
                        for (int k = 0; k < 4; k++) {
                            int at = (f * 4 + k) * 3;
                            point.set(rest[j][at], rest[j][at + 1], rest[j][at + 2]);
                            local.set(point).sub(pivot);

                            // along runs from 0 at the pivot to 1 at the pivot below. For example,
                            // length 4 and a projection of 2 gives 0.5.
                            float along = below >= 0 ? Mth.clamp(local.dot(down) / length, 0, 1) : 0;
                            // A corner welded to the joint below follows it fully; one welded to a side
                            // neighbour takes the full side share.
                            int root = welded.root[j][f * 4 + k];
                            if (below >= 0 && welded.shares(below, root)) along = 1;
                            float sideWeight = 0;
                            int beside = -1;
                            for (int side = 0; side < 2; side++) {
                                int other = side == 0 ? left : right;
                                if (other < 0) continue;
                                bind[other].transformPosition(toward.set(joints.get(other).pivot())).sub(pivot);
                                float gap = toward.length();
                                if (gap < 1.0e-4f) continue;
                                // If no corner extends towards the neighbour, half the gap is used
                                // instead.
                                float edge = reach[side] > 1.0e-4f ? reach[side] : gap * 0.5f;
                                // Side weight is capped at 0.5, so this joint's column keeps at
                                // least half. For example, a projection of 1 on an edge of 2 gives
                                // 0.25.
                                float lean = welded.shares(other, root) ? 0.5f
                                        : Mth.clamp(local.dot(toward.div(gap)) / edge, 0, 1) * 0.5f;
                                // Only the stronger side is kept. A tie keeps the left one.
                                if (lean > sideWeight) {
                                    sideWeight = lean;
                                    beside = other;
                                }
                            }
                            int besideBelow = -1;
                            if (beside >= 0 && below >= 0) {
                                // The joint below the chosen side neighbour, if there is one.
                                for (int cc = 0; cc < grid[r].length; cc++) {
                                    if (grid[r][cc] == beside && r + 1 < grid.length && cc < grid[r + 1].length) besideBelow = grid[r + 1][cc];
                                }
                            }

                            // These bilinear weights sum to 1. With along 0.5 and side 0.25 they
                            // are 0.375, 0.375, 0.125, 0.125.
                            who[0] = j;
                            weight[0] = (1 - along) * (1 - sideWeight);
                            who[1] = below;
                            weight[1] = along * (1 - sideWeight);
                            who[2] = beside;
                            weight[2] = (1 - along) * sideWeight;
                            // If the side neighbour has no joint below, the fourth share goes to
                            // this joint's below.
                            who[3] = besideBelow >= 0 ? besideBelow : below;
                            weight[3] = along * sideWeight;
                            // Missing or weightless influences fall back to this joint with no weight;
                            // the weight of a missing one is given to the first influence.
                            int o = (f * 4 + k) * CORNER;
                            for (int i = 0; i < 4; i++) {
                                int joint = who[i];
                                if (joint < 0 || weight[i] <= 0) {
                                    if (weight[i] > 0) weight[0] += weight[i];
                                    weight[i] = 0;
                                    joint = j;
                                }
                                // The position is stored in the influencing joint's unposed space,
                                // so that joint's posed transform carries it.
                                inverse[joint].transformPosition(local.set(point));
                                skin[o + i * 5] = joint;
                                skin[o + i * 5 + 1] = weight[i];
                                skin[o + i * 5 + 2] = local.x;
                                skin[o + i * 5 + 3] = local.y;
                                skin[o + i * 5 + 4] = local.z;
                            }
                            // weight[0] may have grown after it was written in the loop, so it is
                            // written again.
                            skin[o + 1] = weight[0];
                        }
                    }
                    out[j] = skin;
                    any = true;
                }
            }
        }
        // null when no joint in any sheet had faces.
        return any ? out : null;
    }

    /**
     * The rest positions of every cloth joint's corners, the weld root of each corner ({@code -1} if
     * unwelded), and per joint the set of roots its corners are welded into.
     */
    record Welded(float[][] rest, int[][] root, Set<Integer>[] roots) {
        /**
         * Whether the joint has a corner welded into the given root.
         */
        boolean shares(int joint, int root) {
            // roots[joint] is null for joints without faces, and for all joints when nothing
            // welded.
            return root >= 0 && roots[joint] != null && roots[joint].contains(root);
        }
    }

    /**
     * Moves every cloth corner into rest position, then merges the vertices of neighbouring joints that
     * lie within {@link #WELD} of each other, placing each merged vertex at the average of its members.
     */
    static Welded weld(Matrix4f[] bind, List<Sheet> sheets, float[][] faces) {
        float[][] rest = new float[faces.length][];
        float[][] unique = new float[faces.length][];
        int[][] which = new int[faces.length][];
        Vector3f point = new Vector3f();
        for (Sheet sheet : sheets) {
            for (int[] row : sheet.grid) for (int j : row) {
                if (j < 0 || faces[j] == null || rest[j] != null) continue;
                // There are four corners per 23-float face.
                int corners = faces[j].length / 23 * 4;
                rest[j] = new float[corners * 3];
                which[j] = new int[corners];
                float[] distinct = new float[corners * 3];
                int n = 0;
                for (int c = 0; c < corners; c++) {
                    // Corner c sits at offset c%4*5 in face c/4. For example, corner 6 gives 23 +
                    // 10 = 33.
                    int at = c / 4 * 23 + c % 4 * 5;
                    bind[j].transformPosition(point.set(faces[j][at], faces[j][at + 1], faces[j][at + 2]));
                    rest[j][c * 3] = point.x;
                    rest[j][c * 3 + 1] = point.y;
                    rest[j][c * 3 + 2] = point.z;
                    int found = -1;
                    // Corners of one joint that coincide, such as those shared by neighbouring
                    // quads, become one distinct vertex. which maps each corner to it.
                    for (int u = 0; u < n && found < 0; u++) {
                        if (point.distanceSquared(distinct[u * 3], distinct[u * 3 + 1], distinct[u * 3 + 2]) < 1.0e-8f) found = u;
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

        // Union-find over the distinct vertices of all joints.
        int[] base = new int[faces.length + 1];
        for (int j = 0; j < faces.length; j++) base[j + 1] = base[j] + (unique[j] == null ? 0 : unique[j].length / 3);
        int[] parent = new int[base[faces.length]];
        for (int i = 0; i < parent.length; i++) parent[i] = i;

        // Join each joint's vertices with those of its grid neighbours.
        boolean joined = false;
        for (Sheet sheet : sheets) {
            int[][] grid = sheet.grid;
            for (int r = 0; r < grid.length; r++) for (int c = 0; c < grid[r].length; c++) {
                int j = grid[r][c];
                if (j < 0 || unique[j] == null) continue;
                // Only forward steps are used, because join links both joints at once.
                for (int[] step : NEIGHBOURS) {
                    int rr = r + step[0];
                    int cc = c + step[1];
                    if (rr >= grid.length) continue;
                    int width = grid[rr].length;
                    if (cc < 0 || cc >= width) {
                        if (!sheet.wrap || width == 0) continue;
                        // Wrapping uses the lower row's width. For example, column -1 on width 5
                        // becomes 4.
                        cc = Math.floorMod(cc, width);
                    }
                    int other = grid[rr][cc];
                    if (other >= 0 && other != j && unique[other] != null) joined |= join(unique, base, parent, j, other);
                }
            }
        }

        // Nothing welded: every corner keeps its own rest position and has no root.
        int[][] roots = new int[faces.length][];
        Set<Integer>[] sets = new Set[faces.length];
        if (!joined) {
            // sets stays all null here, so shares is always false.
            for (int j = 0; j < faces.length; j++) if (which[j] != null) Arrays.fill(roots[j] = new int[which[j].length], -1);
            return new Welded(rest, roots, sets);
        }

        float[] sum = new float[parent.length * 3];
        int[] members = new int[parent.length];
        for (int j = 0; j < faces.length; j++) if (unique[j] != null) for (int u = 0; u < unique[j].length / 3; u++) {
            int root = find(parent, base[j] + u);
            sum[root * 3] += unique[j][u * 3];
            sum[root * 3 + 1] += unique[j][u * 3 + 1];
            sum[root * 3 + 2] += unique[j][u * 3 + 2];
            members[root]++;
        }
        for (int j = 0; j < faces.length; j++) {
            if (unique[j] == null) continue;
            roots[j] = new int[which[j].length];
            sets[j] = new HashSet<>();
            for (int c = 0; c < which[j].length; c++) {
                int root = find(parent, base[j] + which[j][c]);
                // A root with a single member was merged with nothing and counts as unwelded.
                roots[j][c] = members[root] < 2 ? -1 : root;
                if (members[root] >= 2) {
                    sets[j].add(root);
                    // Every corner of a weld moves to the members' average. For example, (0,0,0)
                    // and (0.5,0,0) give (0.25,0,0).
                    rest[j][c * 3] = sum[root * 3] / members[root];
                    rest[j][c * 3 + 1] = sum[root * 3 + 1] / members[root];
                    rest[j][c * 3 + 2] = sum[root * 3 + 2] / members[root];
                }
            }
        }
        return new Welded(rest, roots, sets);
    }

    /**
     * Grid steps to the right, down and both lower diagonals, so each pair of neighbours is visited once.
     */
    private static final int[][] NEIGHBOURS = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};

    /**
     * Merges the vertices of two joints that are each other's nearest and lie within {@link #WELD}, and
     * reports whether any pair qualified.
     */
    private static boolean join(float[][] unique, int[] base, int[] parent, int a, int b) {
        boolean any = false;
        int na = unique[a].length / 3;
        int nb = unique[b].length / 3;
        for (int i = 0; i < na; i++) {
            int near = nearest(unique[b], nb, unique[a], i);
            // Only mutually nearest vertices pair up, so each vertex pairs with at most one vertex
            // of the other joint.
            if (near < 0 || nearest(unique[a], na, unique[b], near) != i) continue;
            float dx = unique[a][i * 3] - unique[b][near * 3];
            float dy = unique[a][i * 3 + 1] - unique[b][near * 3 + 1];
            float dz = unique[a][i * 3 + 2] - unique[b][near * 3 + 2];
            // WELD is a squared distance, so vertices up to distance 1 apart are welded.
            if (dx * dx + dy * dy + dz * dz > WELD) continue;
            int x = find(parent, base[a] + i);
            int y = find(parent, base[b] + near);
            if (x != y) parent[x] = y;
            any = true;
        }
        return any;
    }

    /**
     * Returns -1 only when n is 0. On a tie, the first vertex wins.
     */
    private static int nearest(float[] in, int n, float[] of, int i) {
        int best = -1;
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

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving keeps later lookups short.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }
}
