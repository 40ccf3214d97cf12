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
 * Keeps exactly one live {@link Animator} per keyed owner — an entity, a block entity, an item stack.
 * Re-resolving keeps the same animator across frames.
 *
 * <p>If commands arrive before the animator is first resolved, they are kept briefly and replayed once
 * it exists.
 */
public final class ArmatureInstances {
	private static final long COMMAND_LIFETIME_NANOS = 1_000_000_000L; // queued commands expire after ~1s

	private record Pending(Consumer<Animator> command, long time) {}

	/**
	 * Weak keys compare owners by identity and drop entries once the owner is collected, so equal
	 * but distinct owners get separate animators.
	 */
	private static final Map<Object, Animator> ANIMATORS = new MapMaker().weakKeys().makeMap();
	private static final Map<Object, List<Pending>> PENDING = new MapMaker().weakKeys().makeMap();

	private ArmatureInstances() {}

	/**
	 * Returns the owner's animator, rebuilding it (and re-running {@code setup}) if the armature changed or
	 * none exists. Any commands queued before it was built are then applied in order.
	 */
	public static Animator get(Object owner, Armature armature, Consumer<Animator> setup) {
		Animator animator = ANIMATORS.get(owner);
		// A changed armature replaces the animator outright: state on the old one is lost and
		// setup runs again. Queued commands are replayed only on this path.
		if (animator == null || !animator.armature().equals(armature)) {
			animator = new Animator(armature, owner);
			setup.accept(animator);
			// Stored before the replay, so a replayed command that calls command() for this owner
			// applies directly instead of queueing again.
			ANIMATORS.put(owner, animator);

			List<Pending> queued = PENDING.remove(owner);
			if (queued != null) {
				long now = Util.m_137569_();
				for (Pending pending : queued) {
					// Commands queued a second or more ago are dropped, not replayed.
					if (now - pending.time < COMMAND_LIFETIME_NANOS) pending.command().accept(animator);
				}
			}
		}
		return animator;
	}

	/** The owner's current animator, or {@code null} if none is live. */
	@Nullable
	public static Animator find(Object owner) {
		return ANIMATORS.get(owner);
	}

	/**
	 * Applies a command to the owner's animator, queueing it if none is live yet — safe to call ahead of
	 * the first render.
	 */
	public static void command(Object owner, Consumer<Animator> command) {
		Animator animator = ANIMATORS.get(owner);
		if (animator != null) {
			command.accept(animator);
		} else {
			// The list is drained only by get or clear, or when the owner is collected.
			PENDING.computeIfAbsent(owner, k -> new ArrayList<>()).add(new Pending(command, Util.m_137569_()));
		}
	}

	/**
	 * The next get after this rebuilds the animator and reruns setup.
	 */
	public static void clear() {
		ANIMATORS.clear();
		PENDING.clear();
	}
}
