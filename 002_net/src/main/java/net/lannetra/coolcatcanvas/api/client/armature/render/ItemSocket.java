package net.lannetra.coolcatcanvas.api.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/** An item shown at a named armature {@link ArmaturePoints point}. */
public final class ItemSocket<T> {
    private final String point;
    private final Function<T, ItemStack> stack;
    private final ItemDisplayContext display;
    private boolean held;
    /**
     * The builder methods change these in place; the socket's transform is shared by every entity
     * drawn through it.
     */
    private final Vector3f offset = new Vector3f();
    private final Vector3f rotation = new Vector3f();
    private float scale = 1.0F;

    public ItemSocket(String point, Function<T, ItemStack> stack, ItemDisplayContext display) {
        this.point = point;
        this.stack = stack;
        this.display = display;
    }

    /** Renders held stacks in the item's hand transform. */
    @SuppressWarnings("unused")
    public ItemSocket<T> held() {
        held = true;
        return this;
    }

    /** A local offset in pixels, applied first after the socket's frame. */
    @SuppressWarnings("unused")
    public ItemSocket<T> offset(float x, float y, float z) {
        offset.set(x, y, z);
        return this;
    }

    /** A local rotation in degrees, applied Z then Y then X. */
    @SuppressWarnings("unused")
    public ItemSocket<T> rotate(float x, float y, float z) {
        rotation.set(x, y, z);
        return this;
    }

    /** A uniform scale after the socket's frame. */
    @SuppressWarnings("unused")
    public ItemSocket<T> scale(float scale) {
        this.scale = scale;
        return this;
    }

    public String point() { return point; }
    public Function<T, ItemStack> stack() { return stack; }
    public ItemDisplayContext display() { return display; }

    void transform(PoseStack poseStack) {
        // Offsets are in pixels; dividing by 16 gives blocks. An offset of 8 moves 0.5 blocks.
        poseStack.translate(offset.x / 16.0F, offset.y / 16.0F, offset.z / 16.0F);
        // Rotations are applied Z, Y, X in that order; zero angles are skipped.
        if (rotation.z != 0.0F) poseStack.rotate(Axis.ZP.rotationDegrees(rotation.z));
        if (rotation.y != 0.0F) poseStack.rotate(Axis.YP.rotationDegrees(rotation.y));
        if (rotation.x != 0.0F) poseStack.rotate(Axis.XP.rotationDegrees(rotation.x));
        // Scale comes after offset and rotation, so it acts about the moved point.
        if (scale != 1.0F) poseStack.scale(scale, scale, scale);
        // The hand transform comes last, after the socket's own offset, rotation and scale.
        if (held) ArmatureMobRenderer.handTransform(poseStack);
    }
}
