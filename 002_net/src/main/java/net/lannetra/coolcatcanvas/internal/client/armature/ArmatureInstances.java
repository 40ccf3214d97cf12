package net.lannetra.coolcatcanvas.internal.client.armature;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.minecraft.Util;

import org.jetbrains.annotations.Nullable;

/**
 * The animator behind each owner, held weakly by owner.
 *
 * <p>A behavior that keeps one fetches it here with a recipe: build the animator once, configure it,
 * and find it again on every later call. When the owner's armature no longer equals the requested one,
 * the animator is rebuilt and reconfigured by the same recipe.
 *
 * <p>A command for an owner that has no animator yet is held, not lost, and replays onto the animator
 * once it is built, if the command is still recent enough.
 */
public final class ArmatureInstances {

    /** How long a held command stays eligible for replay. */
    private static final long COMMAND_LIFETIME_NANOS = 1_000_000_000L;

    /**
     * Guava weak keys compare owners by identity, and an entry disappears once its owner is
     * collected. This means neither map keeps an owner alive.
     */
    private static final Map<Object, Animator> ANIMATORS = new MapMaker().weakKeys().makeMap();
    private static final Map<Object, List<Pending>> PENDING = new MapMaker().weakKeys().makeMap();

    private ArmatureInstances() {}

    /**
     * The animator for {@code owner}: the existing one when its armature is still {@code armature},
     * otherwise a new one built by {@code setup} and parked in its place. Held commands that are still
     * recent replay onto the new one.
     */
    public static Animator get(Object owner, Armature armature, Consumer<Animator> setup) {
        Animator animator = ANIMATORS.get(owner);
        // The armature is compared with equals, so an equal but separate armature keeps the
        // existing animator and skips setup.
        if (animator == null || !animator.armature().equals(armature)) {
            animator = new Animator(armature, owner);
            // setup runs before the animator is stored, so a find for this owner during setup
            // still sees the old animator or null.
            setup.accept(animator);
            ANIMATORS.put(owner, animator);
            // The held list is removed whether its commands replay or have expired; the ones that
            // run do so in the order they were given.
            List<Pending> waiting = PENDING.remove(owner);
            if (waiting != null) {
                long now = Util.getNanos();
                for (Pending pending : waiting) {
                    // A command held for one second or more is dropped, not replayed.
                    if (now - pending.time < COMMAND_LIFETIME_NANOS) pending.command.accept(animator);
                }
            }
        }
        return animator;
    }

    /** The animator already held for {@code owner}, or null. */
    public static @Nullable Animator find(Object owner) {
        return ANIMATORS.get(owner);
    }

    /**
     * Runs {@code command} against {@code owner}'s animator, or holds it for the animator's arrival when
     * there is none yet.
     */
    public static void command(Object owner, Consumer<Animator> command) {
        Animator animator = ANIMATORS.get(owner);
        if (animator != null) {
            command.accept(animator);
        } else {
            // Commands wait per owner in arrival order and are only consumed or expired by a later
            // get.
            PENDING.computeIfAbsent(owner, o -> new ArrayList<>()).add(new Pending(command, Util.getNanos()));
        }
    }

    /** Drops every animator and held command. */
    public static void clear() {
        ANIMATORS.clear();
        PENDING.clear();
    }

    private record Pending(Consumer<Animator> command, long time) {
    }
}
