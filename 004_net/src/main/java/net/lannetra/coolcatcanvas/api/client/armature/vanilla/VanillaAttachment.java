/*
 * Collects how a separate armature hangs under one named vanilla part: a placement (offset,
 * rotation, scale), animator setups, an optional entity filter and an optional texture function.
 * Instances come only from VanillaModel.attach, which keeps the builder in that model's attachment
 * list. The fluent setters record settings, and the internal accessors read them back. Both
 * transform overloads apply the placement in one order: translate, then Z, Y and X rotations, then
 * scale.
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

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
    /**
     * Stored in model pixels; transform divides by 16 to get the units the pose stack uses.
     */
    private final Vector3f offset = new Vector3f();
    private final Vector3f rotation = new Vector3f();
    private float scale = 1f;
    /**
     * Each animate call appends here, so several setups all run rather than replacing one another.
     */
    private final List<Consumer<Animator>> setups = new ArrayList<>();
    /**
     * Null means no filter, so test passes for every entity.
     */
    private @Nullable Predicate<LivingEntity> filter;
    private @Nullable Function<LivingEntity, @Nullable ResourceLocation> texture;

    VanillaAttachment(String part, Armature armature) {
        this.part = part;
        this.armature = armature;
    }

    /** Bone-local offset, in model pixels. */
    public VanillaAttachment offset(float x, float y, float z) {
        // Overwrites any earlier offset rather than adding to it.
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
    public VanillaAttachment when(Predicate<LivingEntity> filter) {
        // Replaces any earlier filter, unlike VanillaModel.when, which adds one more filter that
        // must also pass.
        this.filter = filter;
        return this;
    }

    /** Renders the attached model with its own texture. */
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
        // Returns the live list, not an unmodifiable view, so changes made by callers reach this
        // attachment.
        return setups;
    }

    @ApiStatus.Internal
    public boolean test(LivingEntity entity) {
        return filter == null || filter.test(entity);
    }

    // `null` when no texture function is set or it returns none
    @ApiStatus.Internal
    public @Nullable ResourceLocation texture(LivingEntity entity) {
        return texture == null ? null : texture.apply(entity);
    }

    @ApiStatus.Internal
    public void transform(PoseStack poseStack) {
        // For example, an offset of (8, 0, 16) becomes a translation of (0.5, 0, 1).
        poseStack.translate(offset.x / 16F, offset.y / 16F, offset.z / 16F);
        // A zero angle is skipped because it would be an identity rotation.
        if (rotation.z != 0) poseStack.mulPose(Axis.ZP.rotationDegrees(rotation.z));
        if (rotation.y != 0) poseStack.mulPose(Axis.YP.rotationDegrees(rotation.y));
        if (rotation.x != 0) poseStack.mulPose(Axis.XP.rotationDegrees(rotation.x));
        // A scale of exactly 1 is skipped as a no-op.
        if (scale != 1f) poseStack.scale(scale, scale, scale);
    }

    // Same order as `transform`
    @ApiStatus.Internal
    public Matrix4f transform(Matrix4f matrix) {
        // rotateZYX applies Z, then Y, then X, matching the PoseStack overload so both give the
        // same matrix.
        return matrix.translate(offset.x / 16F, offset.y / 16F, offset.z / 16F)
                .rotateZYX(rotation.z * Mth.DEG_TO_RAD, rotation.y * Mth.DEG_TO_RAD, rotation.x * Mth.DEG_TO_RAD)
                .scale(scale);
    }
}
