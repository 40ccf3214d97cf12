package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import java.util.List;

import net.minecraft.class_630;

/**
 * Duck interface a mixin adds to every model part: its bend and its cubes.
 */
public interface BendablePart {
    void coolcatlib$setBend(float amount, float direction, float start, float end);

    float coolcatlib$bendAmount();

    float coolcatlib$bendDirection();

    float coolcatlib$bendStart();

    float coolcatlib$bendEnd();

    List<class_630.class_628> coolcatlib$cubes();

    /**
     * Goes through Object because the interface is added by the mixin; without it this cast throws
     * ClassCastException.
     */
    static BendablePart of(class_630 part) {
        return (BendablePart) (Object) part;
    }
}
