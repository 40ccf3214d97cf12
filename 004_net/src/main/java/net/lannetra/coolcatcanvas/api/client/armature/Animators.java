/*
 * Static lookups that return the Animator tied to an entity, block entity or item stack, or null,
 * each by delegating to ArmatureInstances.find. whenReady hands an owner and an action to
 * ArmatureInstances.command and returns nothing.
 */
package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.function.Consumer;

import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureInstances;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2586;

import org.jetbrains.annotations.Nullable;

public final class Animators {
    private Animators() {
    }

    @Nullable
    public static Animator of(class_1297 entity) {
        return ArmatureInstances.find(entity);
    }

    @Nullable
    public static Animator of(class_2586 blockEntity) {
        return ArmatureInstances.find(blockEntity);
    }

    @Nullable
    public static Animator of(class_1799 stack) {
        return ArmatureInstances.find(stack);
    }

    public static void whenReady(Object owner, Consumer<Animator> action) {
        ArmatureInstances.command(owner, action);
    }
}
