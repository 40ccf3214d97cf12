package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.function.Consumer;

import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureInstances;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The single entry point for talking to an armature's {@link Animator}. Obtain one from any
 * entity, block entity, or item stack.
 */
public final class Animators {
    /**
     * Static accessors only; never instantiated.
     */
    private Animators() {
    }

    /** The entity's animator, or {@code null} if it uses no armature. */
    @Nullable
    public static Animator of(Entity entity) {
        return ArmatureInstances.find(entity);
    }

    /** The block entity's animator, or {@code null} if it uses no armature. */
    @Nullable
    public static Animator of(BlockEntity blockEntity) {
        return ArmatureInstances.find(blockEntity);
    }

    /** The item stack's animator, or {@code null} if it uses no armature. */
    @Nullable
    public static Animator of(ItemStack stack) {
        return ArmatureInstances.find(stack);
    }

    /**
     * Runs {@code action} with the owner's animator once it is available.
     */
    public static void whenReady(Object owner, Consumer<Animator> action) {
        // Accepts any owner object, not just the three types the of overloads take. When the
        // action actually runs is decided by ArmatureInstances.command.
        ArmatureInstances.command(owner, action);
    }
}
