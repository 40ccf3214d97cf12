/*
 * Describes one armature hung on a named part of a vanilla model, with a fixed offset, rotation
 * and scale, animation setup callbacks, an optional entity filter and an optional per-entity
 * texture. Builder methods only store values and return this for chaining. Rendering code reads
 * the internal getters, test, texture(entity) and the two transform overloads. The constructor is
 * package-private, so instances come from code in this package.
 */
package net.lannetra.coolcatcanvas.api.client.armature.vanilla;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** An armature attached to a part of a vanilla model. */
public final class VanillaAttachment {

    private final String part;
    private final Armature armature;
    private final Vector3f offset = new Vector3f();
    private final Vector3f rotation = new Vector3f();
    private float scale = 1f;
    /**
     * Setups accumulate in call order; setups() hands out this same list, not a copy.
     */
    private final List<Consumer<Animator>> setups = new ArrayList<>();
    /**
     * Null means no filter, so test passes every entity; a later when call replaces the earlier
     * predicate rather than combining with it.
     */
    private @Nullable Predicate<LivingEntity> filter;
    /**
     * A null field and a null result from the function both make texture(entity) return null.
     */
    private @Nullable Function<LivingEntity, @Nullable ResourceLocation> texture;

    VanillaAttachment(String part, Armature armature) {
        this.part = part;
        this.armature = armature;
    }

    /** Offset in sixteenths of a block. */
    public VanillaAttachment offset(float x, float y, float z) {
        this.offset.set(x, y, z);
        return this;
    }

    /** Rotation in degrees. */
    public VanillaAttachment rotate(float x, float y, float z) {
        this.rotation.set(x, y, z);
        return this;
    }

    public VanillaAttachment scale(float scale) {
        this.scale = scale;
        return this;
    }

    public VanillaAttachment animate(Consumer<Animator> setup) {
        this.setups.add(setup);
        return this;
    }

    /** Draw only while this holds for the entity. */
    public VanillaAttachment when(Predicate<LivingEntity> filter) {
        this.filter = filter;
        return this;
    }

    /** Per-entity texture; the function may return null. */
    public VanillaAttachment texture(Function<LivingEntity, @Nullable ResourceLocation> texture) {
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
    public boolean test(LivingEntity entity) {
        return filter == null || filter.test(entity);
    }

    @ApiStatus.Internal
    public @Nullable ResourceLocation texture(LivingEntity entity) {
        return texture == null ? null : texture.apply(entity);
    }

    @ApiStatus.Internal
    public void transform(PoseStack poseStack) {
        // The offset is divided by 16, then the z, y and x rotation components follow in that
        // order, each skipped when zero, then a uniform scale that is skipped at exactly 1.
        poseStack.m_252880_(offset.x / 16f, offset.y / 16f, offset.z / 16f);
        if (rotation.z != 0) poseStack.m_252781_(Axis.f_252403_.m_252977_(rotation.z));
        if (rotation.y != 0) poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation.y));
        if (rotation.x != 0) poseStack.m_252781_(Axis.f_252529_.m_252977_(rotation.x));
        if (scale != 1f) poseStack.m_85841_(scale, scale, scale);
    }

    @ApiStatus.Internal
    public Matrix4f transform(Matrix4f matrix) {
        // Mutates and returns the given matrix. Degrees become radians by multiplying by
        // 0.017453292, so 90 becomes about 1.5708, and the angles go to rotateZYX with z first.
        // Zero angles and scale 1 are not skipped here, but they leave the matrix unchanged.
        return matrix
                .translate(offset.x / 16f, offset.y / 16f, offset.z / 16f)
                .rotateZYX(rotation.z * 0.017453292f, rotation.y * 0.017453292f,
                        rotation.x * 0.017453292f)
                .scale(scale);
    }
}
