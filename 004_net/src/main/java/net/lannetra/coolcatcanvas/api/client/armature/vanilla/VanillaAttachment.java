package net.lannetra.coolcatcanvas.api.client.armature.vanilla;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Drives a separate full {@link Armature} off a single vanilla part.
 */
@SuppressWarnings("unused")
public final class VanillaAttachment {

    private final String part;
    private final Armature armature;
    private final Vector3f offset = new Vector3f();
    private final Vector3f rotation = new Vector3f();
    private float scale = 1f;
    private final List<Consumer<Animator>> setups = new ArrayList<>();
    private @Nullable Predicate<class_1309> filter;
    private @Nullable Function<class_1309, @Nullable class_2960> texture;

    VanillaAttachment(String part, Armature armature) {
        this.part = part;
        this.armature = armature;
    }

    /** Bone-local offset, in model pixels. */
    public VanillaAttachment offset(float x, float y, float z) {
        offset.set(x, y, z);
        return this;
    }

    /** Bone-local rotation, in degrees (x pitch, y yaw, z roll). */
    public VanillaAttachment rotate(float x, float y, float z) {
        rotation.set(x, y, z);
        return this;
    }

    public VanillaAttachment scale(float scale) {
        this.scale = scale;
        return this;
    }

    /** Layer registration run on the attached {@link Animator}. */
    public VanillaAttachment animate(Consumer<Animator> setup) {
        setups.add(setup);
        return this;
    }

    /** Only attach for entities this matches. */
    public VanillaAttachment when(Predicate<class_1309> filter) {
        this.filter = filter;
        return this;
    }

    /** Renders the attached model with its own texture. */
    public VanillaAttachment texture(Function<class_1309, @Nullable class_2960> texture) {
        this.texture = texture;
        return this;
    }

    @ApiStatus.Internal
    public String part() {
        return part;
    }

    @ApiStatus.Internal
    public Armature armature() {
        return armature;
    }

    @ApiStatus.Internal
    public List<Consumer<Animator>> setups() {
        return setups;
    }

    @ApiStatus.Internal
    public boolean test(class_1309 entity) {
        return filter == null || filter.test(entity);
    }

    // `null` when no texture function is set or it returns none
    @ApiStatus.Internal
    public @Nullable class_2960 texture(class_1309 entity) {
        return texture == null ? null : texture.apply(entity);
    }

    @ApiStatus.Internal
    public void transform(class_4587 poseStack) {
        poseStack.method_46416(offset.x / 16F, offset.y / 16F, offset.z / 16F);
        if (rotation.z != 0) poseStack.method_22907(class_7833.field_40718.rotationDegrees(rotation.z));
        if (rotation.y != 0) poseStack.method_22907(class_7833.field_40716.rotationDegrees(rotation.y));
        if (rotation.x != 0) poseStack.method_22907(class_7833.field_40714.rotationDegrees(rotation.x));
        if (scale != 1f) poseStack.method_22905(scale, scale, scale);
    }

    // Same order as `transform`
    @ApiStatus.Internal
    public Matrix4f transform(Matrix4f matrix) {
        return matrix.translate(offset.x / 16F, offset.y / 16F, offset.z / 16F)
                .rotateZYX(rotation.z * 0.017453292F, rotation.y * 0.017453292F, rotation.x * 0.017453292F)
                .scale(scale);
    }
}
