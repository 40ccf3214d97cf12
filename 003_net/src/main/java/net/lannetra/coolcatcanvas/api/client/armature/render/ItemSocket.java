/*
 * Holds how an item is placed on a skeleton point: the point name, a function from the rendered
 * object to its stack, and a display context. Chained builder methods set the offset, rotation,
 * scale and held mode. The package-private transform applies that stored placement to a pose
 * stack, so only code in this package applies it.
 */
package net.lannetra.coolcatcanvas.api.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/** An item drawn at a named point of a skeleton, with its own offset, rotation and scale. */
public final class ItemSocket<T> {

    private final String point;
    private final Function<T, ItemStack> stack;
    private final ItemDisplayContext display;
    /**
     * When set, transform ends with ArmatureMobRenderer.handTransform, so the held adjustment
     * comes after offset, rotation and scale; nothing resets it to false.
     */
    private boolean held;
    private final Vector3f offset = new Vector3f();
    private final Vector3f rotation = new Vector3f();
    private float scale = 1f;

    public ItemSocket(String point, Function<T, ItemStack> stack, ItemDisplayContext display) {
        this.point = point;
        this.stack = stack;
        this.display = display;
    }

    /** Also applies the held-hand transform after this socket's own. */
    public ItemSocket<T> held() {
        this.held = true;
        return this;
    }

    /** Offset in sixteenths of a block. */
    public ItemSocket<T> offset(float x, float y, float z) {
        this.offset.set(x, y, z);
        return this;
    }

    /** Rotation in degrees. */
    public ItemSocket<T> rotate(float x, float y, float z) {
        this.rotation.set(x, y, z);
        return this;
    }

    public ItemSocket<T> scale(float scale) {
        this.scale = scale;
        return this;
    }

    public String point() {
        return point;
    }

    public Function<T, ItemStack> stack() {
        return stack;
    }

    public ItemDisplayContext display() {
        return display;
    }

    void transform(PoseStack poseStack) {
        // Offset is stored in sixteenths and divided by 16 here, so offset(8, 0, 0) moves half a
        // block. The z, y and x rotation components follow in that order, each skipped when zero,
        // and scale is skipped at exactly 1, so a default socket adds only the offset step.
        poseStack.m_252880_(offset.x / 16f, offset.y / 16f, offset.z / 16f);
        if (rotation.z != 0) poseStack.m_252781_(Axis.f_252403_.m_252977_(rotation.z));
        if (rotation.y != 0) poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation.y));
        if (rotation.x != 0) poseStack.m_252781_(Axis.f_252529_.m_252977_(rotation.x));
        if (scale != 1f) poseStack.m_85841_(scale, scale, scale);

        if (held) ArmatureMobRenderer.handTransform(poseStack);
    }
}
