/*
 * Computes where one face of a box-UV layout sits in the texture, in pixels, from the box size,
 * the layout's offset and the mirror flag.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.io;

import net.minecraft.class_2350;

import org.joml.Vector3f;

final class BoxUv {
    private BoxUv() {
    }

    /**
     * Each case gives start u, start v, width and height relative to offset, and negative sizes
     * run backwards. Example: field_11043 with size (4,6,2) and offset (0,0) gives {2,2,6,8};
     * mirrored, u swaps to {6,2,2,8}.
     */
    static float[] face(class_2350 side, Vector3f offset, Vector3f size, boolean mirror) {
        float w = size.x, h = size.y, d = size.z;
        float[] rect = switch (side) {
            case field_11034 -> mirror ? new float[]{d + w, d, d, h} : new float[]{0, d, d, h};
            case field_11039 -> mirror ? new float[]{0, d, d, h} : new float[]{d + w, d, d, h};
            case field_11043 -> new float[]{d, d, w, h};
            case field_11035 -> new float[]{d * 2 + w, d, w, h};
            case field_11036 -> new float[]{d + w, d, -w, -d};
            case field_11033 -> new float[]{d + w * 2, 0, -w, d};
        };
        float u0 = offset.x + rect[0], v0 = offset.y + rect[1];
        float u1 = u0 + rect[2], v1 = v0 + rect[3];
        if (mirror) {
            float swap = u0;
            u0 = u1;
            u1 = swap;
        }
        return new float[]{u0, v0, u1, v1};
    }
}
