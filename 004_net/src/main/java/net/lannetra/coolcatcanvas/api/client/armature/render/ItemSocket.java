package net.lannetra.coolcatcanvas.api.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * A vanilla item rendered at a rig point of an entity's armature - held in a hand, or worn like
 * armor. For entities, create these with {@link ArmatureMobRenderer#holdItem ArmatureMobRenderer.holdItem(...)} or
 * {@link ArmatureMobRenderer#socket ArmatureMobRenderer.socket(...)}, configured builder-style
 * ({@link #offset}/{@link #rotate}/{@link #scale}/{@link #held}).
 * The stack comes from the subject each frame, so held items, worn armor and swapped loadouts
 * follow the entity.
 */
public final class ItemSocket<T> {
    private final String point;
    private final Function<T, ItemStack> stack;
    private final ItemDisplayContext display;
    /**
     * Off by default; set only through held().
     */
    private boolean held;
    private final Vector3f offset = new Vector3f();
    private final Vector3f rotation = new Vector3f();
    /**
     * 1 means no scaling; transform then skips the scale call.
     */
    private float scale = 1;

    /**
     * @param point   the rig point the item is attached to
     * @param stack   the stack to render for the given subject (return an empty stack to hide)
     * @param display the item display context to render with
     */
    public ItemSocket(String point, Function<T, ItemStack> stack, ItemDisplayContext display) {
        // The stack function is called each frame by the renderer, never stored as a result.
        this.point = point;
        this.stack = stack;
        this.display = display;
    }

    /** Apply vanilla's handheld-item basis (mirror X and Y, rotate -90 about X, then 180 about Y). */
    public ItemSocket<T> held() {
        this.held = true;
        return this;
    }

    /** Translation after the point transform, in rig pixels (rotation/scale pivot about it). */
    public ItemSocket<T> offset(float x, float y, float z) {
        offset.set(x, y, z);
        return this;
    }

    /** Extra rotation in degrees, pushed onto the stack about Z, then Y, then X. */
    public ItemSocket<T> rotate(float x, float y, float z) {
        rotation.set(x, y, z);
        return this;
    }

    /** Scale about the point, as a fraction of normal. */
    public ItemSocket<T> scale(float scale) {
        this.scale = scale;
        return this;
    }

    public String point() { return point; }
    public Function<T, ItemStack> stack() { return stack; }
    public ItemDisplayContext display() { return display; }

    /** Apply offset → rotation → scale → held basis to the stack the socket point's transform is on. */
    void transform(PoseStack poseStack) {
        // Offsets are in rig pixels divided by 16, e.g. offset(8, 0, 0) translates by 0.5.
        // Translating first makes rotation and scale pivot about the offset point.
        poseStack.translate(offset.x / 16.0F, offset.y / 16.0F, offset.z / 16.0F);
        // Zero angles are skipped; the Z, Y, X order matters for combined rotations.
        if (rotation.z != 0) poseStack.mulPose(Axis.ZP.rotationDegrees(rotation.z));
        if (rotation.y != 0) poseStack.mulPose(Axis.YP.rotationDegrees(rotation.y));
        if (rotation.x != 0) poseStack.mulPose(Axis.XP.rotationDegrees(rotation.x));
        if (scale != 1) poseStack.scale(scale, scale, scale);
        // The held basis is applied last, so offset, rotation and scale are expressed in the
        // point's space, not the hand basis.
        if (held) ArmatureMobRenderer.handTransform(poseStack);
    }
}
