/*
 * Keeps at most one Animator per owner object and lets callers send commands to an owner whether
 * or not its animator exists yet. Commands sent too early are queued per owner, then replayed by
 * get once it builds the animator. Both maps hold owners weakly, so an owner that is dropped takes
 * its animator and queue with it.
 */
package net.lannetra.coolcatcanvas.internal.client.armature;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.minecraft.class_156;

import org.jetbrains.annotations.Nullable;

/** Per-owner {@link Animator} registry with a short command buffer: a weak-keyed map of instances plus a short queue of "animate this owner" commands. Either side may arrive first. */
public final class ArmatureInstances {

    /**
     * Queued commands older than this, measured with class_156.method_648, are dropped on replay
     * instead of run.
     */
    private static final long COMMAND_LIFETIME_NANOS = 1_000_000_000L;

    private static final Map<Object, Animator> ANIMATORS = new MapMaker().weakKeys().makeMap();
    private static final Map<Object, List<Pending>> PENDING = new MapMaker().weakKeys().makeMap();

    private ArmatureInstances() {}

    public static Animator get(Object owner, Armature armature, Consumer<Animator> setup) {
        Animator animator = ANIMATORS.get(owner);
        // An animator built for a different armature is replaced. Setup runs only on a new
        // animator, so repeat calls with the same armature return the cached one.
        if (animator == null || !animator.armature().equals(armature)) {
            animator = new Animator(armature, owner);
            setup.accept(animator);
            ANIMATORS.put(owner, animator);

            // The queue is removed before replay, so each queued command runs at most once.
            List<Pending> waiting = PENDING.remove(owner);
            if (waiting != null) {
                long now = class_156.method_648();
                for (Pending pending : waiting) {
                    if (now - pending.time < COMMAND_LIFETIME_NANOS) pending.command.accept(animator);
                }
            }
        }
        return animator;
    }

    @Nullable
    public static Animator find(Object owner) {
        return ANIMATORS.get(owner);
    }


    public static void command(Object owner, Consumer<Animator> command) {
        Animator animator = ANIMATORS.get(owner);
        if (animator != null) {
            command.accept(animator);
        } else {
            // With no animator yet the command is queued, not lost, and runs when get next builds
            // one.
            PENDING.computeIfAbsent(owner, o -> new ArrayList<>()).add(new Pending(command, class_156.method_648()));
        }
    }

    /**
     * Drops all animators and all queued commands together.
     */
    public static void clear() {
        ANIMATORS.clear();
        PENDING.clear();
    }

    private record Pending(Consumer<Animator> command, long time) {}
}
