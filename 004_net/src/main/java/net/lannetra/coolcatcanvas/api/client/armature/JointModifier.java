package net.lannetra.coolcatcanvas.api.client.armature;

/**
 * Adjusts a pose using the armature context.
 */
@FunctionalInterface
public interface JointModifier {
    /**
     * Changes go straight into the given pose, since nothing is returned.
     */
    void modify(ArmaturePose pose, ArmatureContext ctx);
}
