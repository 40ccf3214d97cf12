package net.lannetra.coolcatcanvas.api.client.armature;

import net.lannetra.coolcatcanvas.api.client.model.ObjModels;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A Wavefront OBJ prop attached to a named point.
 *
 * <p>The {@code offset}, {@code rotation} (XYZ Euler radians) and
 * {@code scale} compose onto the point transform.
 *
 * <p>{@link #part} selects a named OBJ group to render alone; null renders
 * the whole mesh.
 */
public record ObjProp(
        String point,
        ResourceLocation model,
        ResourceLocation texture,
        ArmatureMaterial material,
        Vector3fc offset,
        Vector3fc rotation,
        float scale,
        @Nullable String part
) {
    /** A prop with default transform and {@link ArmatureMaterial#CUTOUT}. */
    public static ObjProp of(String point, ResourceLocation model, ResourceLocation texture) {
        // Defaults: zero offset and rotation, scale 1, whole mesh.
        return new ObjProp(point, model, texture, ArmatureMaterial.CUTOUT, new Vector3f(), new Vector3f(), 1f, null);
    }

    /**
     * Each of these returns a new record and leaves this one unchanged, so results must be chained
     * or kept.
     */
    public ObjProp offset(float x, float y, float z) {
        return new ObjProp(point, model, texture, material, new Vector3f(x, y, z), rotation, scale, part);
    }

    public ObjProp rotate(float xRad, float yRad, float zRad) {
        return new ObjProp(point, model, texture, material, offset, new Vector3f(xRad, yRad, zRad), scale, part);
    }

    public ObjProp scale(float scale) {
        return new ObjProp(point, model, texture, material, offset, rotation, scale, part);
    }

    public ObjProp material(ArmatureMaterial material) {
        return new ObjProp(point, model, texture, material, offset, rotation, scale, part);
    }

    public ObjProp part(@Nullable String part) {
        return new ObjProp(point, model, texture, material, offset, rotation, scale, part);
    }

    /** Whether the mesh has loaded. */
    public boolean loaded() {
        // Queried from the model store on every call; nothing is cached on the record.
        return !ObjModels.get(model).isEmpty();
    }

    @Nullable
    public String part() {
        return part;
    }
}
