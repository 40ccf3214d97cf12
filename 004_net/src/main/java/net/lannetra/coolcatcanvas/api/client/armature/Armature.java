/*
 * Value-type key that wraps a resource identifier. Equality and hashing use only the id, so two
 * separately built Armature objects for the same id match in maps and sets.
 */
package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.Objects;

import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureLibrary;
import net.minecraft.class_2960;

public final class Armature {
    public static final Armature NONE = new Armature(class_2960.method_60655("coolcatcanvas", "none"));

    private final class_2960 id;

    private Armature(class_2960 id) {
        this.id = id;
    }

    public static Armature of(class_2960 id) {
        return new Armature(id);
    }

    public static Armature of(String namespace, String path) {
        return new Armature(class_2960.method_60655(namespace, path));
    }

    public class_2960 id() {
        return id;
    }

    /**
     * Resolved through ArmatureLibrary by id on every call; nothing is cached here.
     */
    public BakedArmature get() {
        return ArmatureLibrary.get(id);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Armature armature && id.equals(armature.id));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "Armature[" + id + "]";
    }
}
