package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.Objects;

import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureLibrary;
import net.minecraft.resources.ResourceLocation;

/**
 * A handle to a baked armature. The handle is cheap to copy and hold; the actual model is
 * resolved through {@link #get()}.
 */
public final class Armature {
    /** A reserved handle with the id {@code coolcatcanvas:none}. */
    public static final Armature NONE = new Armature(ResourceLocation.fromNamespaceAndPath("coolcatcanvas", "none"));

    private final ResourceLocation id;

    private Armature(ResourceLocation id) {
        this.id = id;
    }

    public static Armature of(ResourceLocation id) {
        return new Armature(id);
    }

    public static Armature of(String namespace, String path) {
        return new Armature(ResourceLocation.fromNamespaceAndPath(namespace, path));
    }

    public ResourceLocation id() {
        return id;
    }

    /** The currently loaded model for this id. */
    public BakedArmature get() {
        // The model is looked up on every call and never stored in the handle, so a held handle
        // always reaches whatever model is currently loaded for its id.
        return ArmatureLibrary.get(this.id);
    }

    @Override
    public boolean equals(Object other) {
        // Equality rests on the id alone, so two handles built separately for the same id are
        // equal and interchangeable as map keys.
        return this == other || other instanceof Armature armature && this.id.equals(armature.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id);
    }

    @Override
    public String toString() {
        return "Armature[" + this.id + "]";
    }
}
