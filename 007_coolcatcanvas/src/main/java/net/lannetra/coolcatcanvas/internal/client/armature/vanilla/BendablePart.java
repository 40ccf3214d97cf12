/*
 * Gives a ModelPart bend values (amount, direction, start, end) that its getters read back, plus
 * its cubes; of() views a part through this interface.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Bend state added to a {@link ModelPart}.
 */
public interface BendablePart {
    void coolcatlib$setBend(float amount, float direction, float start, float end);

    float coolcatlib$bendAmount();

    float coolcatlib$bendDirection();

    float coolcatlib$bendStart();

    float coolcatlib$bendEnd();

    /** The part's cubes. */
    List<ModelPart.Cube> coolcatlib$cubes();

    static BendablePart of(ModelPart part) {
        // The cast throws ClassCastException unless the part's runtime class implements this
        // interface.
        return (BendablePart) (Object) part;
    }
}
