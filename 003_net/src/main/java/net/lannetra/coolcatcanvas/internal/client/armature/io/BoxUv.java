package net.lannetra.coolcatcanvas.internal.client.armature.io;

import net.minecraft.core.Direction;

import org.joml.Vector3f;

/**
 * Lays out the texture rectangle of each face of a Bedrock box-UV cube from its UV offset and size.
 * {@code mirror} swaps the east/west rectangles and reverses U on every face.
 */
final class BoxUv {
	private BoxUv() {
	}

	/** @return {@code [u0,v0,u1,v1]} in texels. */
	static float[] face(Direction side, Vector3f offset, Vector3f size, boolean mirror) {
		// Below the up/down row, columns run east, north, west, south; e.g. w=8, d=4 puts north at
		// U 4..12, south at 16..24.
		float w = size.x, h = size.y, d = size.z;
		float[] rect = switch (side) {
			case EAST -> mirror ? new float[]{d + w, d, d, h} : new float[]{0, d, d, h};
			case WEST -> mirror ? new float[]{0, d, d, h} : new float[]{d + w, d, d, h};
			case NORTH -> new float[]{d, d, w, h};
			case SOUTH -> new float[]{d * 2 + w, d, w, h};
			// Negative extents make up and down run backwards in U, and up also in V.
			case UP -> new float[]{d + w, d, -w, -d};
			case DOWN -> new float[]{d + w * 2, 0, -w, d};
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
