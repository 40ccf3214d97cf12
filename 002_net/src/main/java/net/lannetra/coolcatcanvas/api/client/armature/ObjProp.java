package net.lannetra.coolcatcanvas.api.client.armature;

import net.lannetra.coolcatcanvas.api.client.model.ObjModels;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A static .obj model attached to an armature point, with its own texture, material, offset,
 * rotation, scale and optional part.
 */
public record ObjProp(String point,
                      ResourceLocation model,
                      ResourceLocation texture,
                      ArmatureMaterial material,
                      Vector3fc offset,
                      Vector3fc rotation,
                      float scale,
                      @Nullable String part) {
    public static ObjProp of(String point, ResourceLocation model, ResourceLocation texture) {
        return new ObjProp(point, model, texture, ArmatureMaterial.CUTOUT, new Vector3f(), new Vector3f(), 1, null);
    }

    /** Offset from the attachment point. */
    public ObjProp offset(float x, float y, float z) {
        return new ObjProp(point, model, texture, material, new Vector3f(x, y, z), rotation, scale, part);
    }

    /** Rotation on top of the attachment point's. */
    public ObjProp rotate(float x, float y, float z) {
        return new ObjProp(point, model, texture, material, offset, new Vector3f(x, y, z), scale, part);
    }

    public ObjProp scale(float scale) {
        return new ObjProp(point, model, texture, material, offset, rotation, scale, part);
    }

    public ObjProp material(ArmatureMaterial material) {
        return new ObjProp(point, model, texture, material, offset, rotation, scale, part);
    }

    /** Scope the prop to one part; {@code null} (the default) means no part. */
    public ObjProp part(@Nullable String part) {
        return new ObjProp(point, model, texture, material, offset, rotation, scale, part);
    }

    /** Whether the .obj model is loaded and not empty. */
    public boolean loaded() {
        return !ObjModels.get(model).isEmpty();
    }

    public @Nullable String part() {
        return part;
    }
}
