/*
 * Applies a received armature command on the client. It resolves the owner from the current client
 * level and builds the command as an action on an animator. It then runs the command on the
 * owner's armature instances and on each attached animator where it applies. The command is
 * dropped when no level is loaded or the owner cannot be found.
 */
package net.lannetra.coolcatcanvas.internal.client.armature;

import java.util.function.Consumer;

import net.lannetra.coolcatcanvas.api.client.armature.AnimLayer;
import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.internal.armature.ArmatureCommandPayload;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaArmatures;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.jetbrains.annotations.Nullable;

public final class ArmatureClientPackets {
	private ArmatureClientPackets() {}

	public static void handle(ArmatureCommandPayload payload) {
		Object owner = owner(payload);
		if (owner == null) return;

		Consumer<Animator> command = switch (payload.action()) {
			case PLAY -> animator -> animator.play(payload.layer(), payload.motion());
			case STOP -> animator -> {
				AnimLayer layer = animator.findLayer(payload.layer());
				if (layer != null) layer.stop(payload.fade());
			};
			case VARIABLE -> animator -> animator.setVariable(payload.variable(), payload.value());
		};
		// For a living entity with no armature instance yet, the vanilla animator is requested
		// before the command is issued.
		if (owner instanceof class_1309 living && ArmatureInstances.find(owner) == null)
			VanillaArmatures.animator(living);
		ArmatureInstances.command(owner, command);
		// Forward to attached animators: a play only where the clip exists, a stop only where the layer
		// exists, and variables always.
		for (Animator worn : VanillaArmatures.attachments(owner)) {
			boolean relevant = switch (payload.action()) {
				case PLAY -> worn.armature().get().hasClip(payload.motion().clip());
				case STOP -> worn.findLayer(payload.layer()) != null;
				case VARIABLE -> true;
			};
			if (relevant) command.accept(worn);
		}
	}

	@Nullable
	private static Object owner(ArmatureCommandPayload payload) {
		// Without a loaded client level there is no owner, and the handler returns without acting.
		class_638 level = class_310.method_1551().field_1687;
		if (level == null) return null;
		return switch (payload.target()) {
			case ENTITY -> level.method_8469(payload.entityId());
			case BLOCK -> level.method_8321(payload.pos());
			case HELD -> {
				class_1297 holder = level.method_8469(payload.entityId());
				if (holder instanceof class_1309 living) {
					class_1799 stack = living.method_5998(payload.offhand() ? class_1268.field_5810 : class_1268.field_5808);
					// An empty hand counts as no owner, so the command is dropped.
					yield stack.method_7960() ? null : stack;
				}
				yield null;
			}
		};
	}
}
