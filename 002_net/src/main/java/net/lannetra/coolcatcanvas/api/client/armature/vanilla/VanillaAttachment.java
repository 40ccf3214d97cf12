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

/**
 * Mounts a second {@link Armature} onto a vanilla model part.
 */
public final class VanillaAttachment {

    private final String part;
    private final Armature armature;
    private final Vector3f offset = new Vector3f();
    private final Vector3f rotation = new Vector3f();
    private float scale = 1F;
    private final List<Consumer<Animator>> setups = new ArrayList<>();
    private @Nullable Predicate<LivingEntity> filter;
    private @Nullable Function<LivingEntity, @Nullable ResourceLocation> texture;

    VanillaAttachment(final String part, final Armature armature) {
        this.part = part;
        this.armature = armature;
    }

    /**
     * Offset the attachment in model pixels (1/16 blocks).
     *
     * @param x x offset in 1/16 blocks
     * @param y y offset in 1/16 blocks
     * @param z z offset in 1/16 blocks
     */
    public VanillaAttachment offset(final float x, final float y, final float z) {
        this.offset.set(x, y, z);
        return this;
    }

    /**
     * Rotate the attachment in degrees.
     *
     * @param x rotation around the X axis, in degrees
     * @param y rotation around the Y axis, in degrees
     * @param z rotation around the Z axis, in degrees
     */
    public VanillaAttachment rotate(final float x, final float y, final float z) {
        this.rotation.set(x, y, z);
        return this;
    }

    /**
     * Scale the attachment.
     *
     * @param scale size of the armature
     */
    public VanillaAttachment scale(final float scale) {
        this.scale = scale;
        return this;
    }

    /**
     * Add a setup callback for the attachment's animator.
     *
     * @param setup callback that receives the {@link Animator}
     */
    public VanillaAttachment animate(final Consumer<Animator> setup) {
        this.setups.add(setup);
        return this;
    }

    /**
     * Only active when {@code filter} returns {@code true} (e.g. a backpack only on players).
     *
     * @param filter predicate to evaluate for an entity
     */
    public VanillaAttachment when(final Predicate<LivingEntity> filter) {
        this.filter = filter;
        return this;
    }

    /**
     * Swap this attachment's texture per entity.
     *
     * @param texture mapping from an entity to its texture
     */
    public VanillaAttachment texture(final Function<LivingEntity, @Nullable ResourceLocation> texture) {
        this.texture = texture;
        return this;
    }

    @ApiStatus.Internal
    public String part() {
        return this.part;
    }

    @ApiStatus.Internal
    public Armature armature() {
        return this.armature;
    }

    @ApiStatus.Internal
    public List<Consumer<Animator>> setups() {
        return this.setups;
    }

    @ApiStatus.Internal
    public boolean test(final LivingEntity entity) {
        return this.filter == null || this.filter.test(entity);
    }

    @ApiStatus.Internal
    public @Nullable ResourceLocation texture(final LivingEntity entity) {
        return this.texture == null ? null : this.texture.apply(entity);
    }

    @ApiStatus.Internal
    public void transform(final PoseStack poseStack) {
        poseStack.translate(this.offset.x() / 16F, this.offset.y() / 16F, this.offset.z() / 16F);
        if (this.rotation.z() != 0F) poseStack.rotate(Axis.ZP.rotationDegrees(this.rotation.z()));
        if (this.rotation.y() != 0F) poseStack.rotate(Axis.YP.rotationDegrees(this.rotation.y()));
        if (this.rotation.x() != 0F) poseStack.rotate(Axis.XP.rotationDegrees(this.rotation.x()));
        if (this.scale != 1F) poseStack.scale(this.scale, this.scale, this.scale);
    }

    @ApiStatus.Internal
    public Matrix4f transform(final Matrix4f matrix) {
        // degrees to radians
        return matrix.translate(this.offset.x() / 16F, this.offset.y() / 16F, this.offset.z() / 16F)
                .rotateZYX(this.rotation.z() * 0.017453292F, this.rotation.y() * 0.017453292F, this.rotation.x() * 0.017453292F)
                .scale(this.scale);
    }
}
