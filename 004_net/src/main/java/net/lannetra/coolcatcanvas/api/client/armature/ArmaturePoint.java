/*
 * A named locator attached to a joint index, with a position and rotation applied on top of that
 * joint's matrix.
 */
package net.lannetra.coolcatcanvas.api.client.armature;

import org.joml.Vector3fc;

public record ArmaturePoint(String name, int joint, Vector3fc position, Vector3fc rotation) {
}
