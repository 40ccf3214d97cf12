package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.Locale;
import java.util.function.Function;

import net.minecraft.class_1921;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public enum ArmatureMaterial {
    CUTOUT(class_1921::method_23578),
    CUTOUT_CULL(class_1921::method_23576),
    SOLID(class_1921::method_23572),
    TRANSLUCENT(class_1921::method_23580),
    EMISSIVE(class_1921::method_42600),
    GLOW(class_1921::method_23026);

    private final Function<class_2960, class_1921> renderType;

    ArmatureMaterial(Function<class_2960, class_1921> renderType) {
        this.renderType = renderType;
    }

    public class_1921 renderType(class_2960 texture) {
        return renderType.apply(texture);
    }

    public boolean lit() {
        return this != EMISSIVE && this != GLOW;
    }

    @Nullable
    public static ArmatureMaterial byName(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
