/*
 * Carries one animation command from server to client. It names the owner (an entity, a block
 * position, or an item held by an entity) and the action (play a motion on a layer, stop a layer
 * with a fade, or set a variable). The codec writes only the fields that the target and action
 * need and reads them back in the same order.
 */
package net.lannetra.coolcatcanvas.internal.armature;

import net.lannetra.coolcatcanvas.api.armature.Motion;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.Nullable;

/**
 * Drives the animation of an armature owner.
 */
public record ArmatureCommandPayload(ArmatureCommandPayload.Target target, int entityId, class_2338 pos, boolean offhand,
									 ArmatureCommandPayload.Action action,
									 String layer, @Nullable Motion motion, float fade,
									 String variable, double value
) implements class_8710 {

	public static final class_8710.class_9154<ArmatureCommandPayload> TYPE =
			new class_8710.class_9154<>(CoolCatCanvas.rl("armature_command"));

	public static final class_9139<class_9129, ArmatureCommandPayload> STREAM_CODEC =
			class_9139.method_56437(ArmatureCommandPayload::write, ArmatureCommandPayload::read);

	/**
	 * The field order here must match read exactly: target, then position or entity id, then the
	 * hand flag for held items, then the action and its own fields.
	 */
	private static void write(class_9129 buf, ArmatureCommandPayload payload) {
		buf.method_10817(payload.target);
		if (payload.target == Target.BLOCK) buf.method_10807(payload.pos);
		else buf.method_10804(payload.entityId);
		if (payload.target == Target.HELD) buf.method_52964(payload.offhand);

		buf.method_10817(payload.action);
		switch (payload.action) {
			case PLAY -> {
				buf.method_10814(payload.layer);
				Motion.STREAM_CODEC.encode(buf, payload.motion);
			}
			case STOP -> {
				buf.method_10814(payload.layer);
				buf.method_52941(payload.fade);
			}
			case VARIABLE -> {
				buf.method_10814(payload.variable);
				buf.method_52940(payload.value);
			}
		}
	}

	private static ArmatureCommandPayload read(class_9129 buf) {
		Target target = buf.method_10818(Target.class);
		// Fields that were not sent get fixed defaults on decode: origin position, entity id 0,
		// offhand false, empty strings, zero numbers and a null motion.
		class_2338 pos = target == Target.BLOCK ? buf.method_10811() : class_2338.field_10980;
		int entity = target == Target.BLOCK ? 0 : buf.method_10816();
		// The && short-circuits, so the hand flag is only read from the buffer for HELD, matching
		// what write sends.
		boolean offhand = target == Target.HELD && buf.readBoolean();

		Action action = buf.method_10818(Action.class);
		return switch (action) {
			case PLAY -> new ArmatureCommandPayload(target, entity, pos, offhand, action, buf.method_19772(),
					Motion.STREAM_CODEC.decode(buf), 0f, "", 0);
			case STOP -> new ArmatureCommandPayload(target, entity, pos, offhand, action, buf.method_19772(),
					null, buf.readFloat(), "", 0);
			case VARIABLE -> new ArmatureCommandPayload(target, entity, pos, offhand, action, "",
					null, 0f, buf.method_19772(), buf.readDouble());
		};
	}

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return TYPE;
	}

	public enum Target {ENTITY, BLOCK, HELD}

	public enum Action {PLAY, STOP, VARIABLE}
}
