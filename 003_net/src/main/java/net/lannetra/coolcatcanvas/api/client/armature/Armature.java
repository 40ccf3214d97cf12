package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.Objects;

import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureLibrary;
import net.minecraft.resources.ResourceLocation;

/**
 * A skeletal model referenced by its id.
 *
 * <p><b>This is a recipe, not a runtime pose.</b> {@code Armature} only stores the id and resolves
 * to the current {@link BakedArmature} on demand via {@link #get()}. Construct one with
 * {@link #of(ResourceLocation)} or {@link #of(String, String)}.
 */
public final class Armature {

    /** Sentinel for "this host owns no armature". */
    public static final Armature NONE = new Armature(new ResourceLocation("coolcatcanvas", "none"));

    private final ResourceLocation id;

    private Armature(ResourceLocation id) {
        this.id = id;
    }

    /** The armature anchored at {@code id}. */
    public static Armature of(ResourceLocation id) {
        return new Armature(id);
    }

    /** The armature anchored at {@code namespace:path}. */
    public static Armature of(String namespace, String path) {
        return new Armature(new ResourceLocation(namespace, path));
    }

    /** The resolved anchor. */
    public ResourceLocation id() {
        return id;
    }

    /**
     * The current baked skeleton — resolved from the {@link ArmatureLibrary} on every call.
     */
    public BakedArmature get() {
        // Nothing is cached, so a reloaded library is seen on the next call; a caller that keeps
        // the returned skeleton keeps the old one.
        return ArmatureLibrary.get(id);
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on the id alone, so two instances made from the same id are
        // interchangeable as map keys.
        return this == o || (o instanceof Armature armature && this.id.equals(armature.id));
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
