package net.lannetra.coolcatcanvas.api.armature;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.internal.armature.ArmatureCommandPayload;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureClientPackets;
import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.coolcatcore.internal.mixin.ChunkMapAccessor;
import net.lannetra.coolcatcore.internal.mixin.TrackedEntityAccessor;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Commands animation on entity, block-entity and held-item armatures. Calls are
 * side-aware: on the server they are sent to the players tracking the target,
 * on the client they are handled locally.
 */
public final class ArmatureControl{

	/** The base layer's conventional name. */
	public static final String BASE_LAYER = "base";

	private ArmatureControl(){
	}

	/* ------------------------------------------------------------ entity */

	/** Plays a motion on an entity armature's base layer. */
	public static void play(Entity entity, Motion motion){
		play(entity, BASE_LAYER, motion);
	}

	/** Plays a motion on a named layer of an entity armature. */
	public static void play(Entity entity, String layer, Motion motion){
		// ENTITY commands name their target by entity id, so the position is always BlockPos.ZERO
		// and the hand flag false. PLAY sends no fade and no variable.
		send(entity, entityCommand(entity, ArmatureCommandPayload.Action.PLAY, layer, motion, 0f, "", 0));
	}

	/** Stops an entity armature layer with the default fade. */
	public static void stop(Entity entity, String layer){
		stop(entity, layer, Motion.DEFAULT_FADE);
	}

	/** Stops an entity armature layer, fading over {@code fadeSeconds}. */
	public static void stop(Entity entity, String layer, float fadeSeconds){
		// STOP carries no motion, only the layer and the fade in seconds.
		send(entity, entityCommand(entity, ArmatureCommandPayload.Action.STOP, layer, null, fadeSeconds, "", 0));
	}

	/** Writes one variable on an entity armature. */
	public static void setVariable(Entity entity, String variable, double value){
		// VARIABLE commands leave the layer empty; only the variable name and value matter.
		send(entity, entityCommand(entity, ArmatureCommandPayload.Action.VARIABLE, "", null, 0f, variable, value));
	}

	/* ------------------------------------------------------------- block */

	/** Plays a motion on a block-entity armature's base layer. */
	public static void play(Level level, BlockPos pos, Motion motion){
		play(level, pos, BASE_LAYER, motion);
	}

	/** Plays a motion on a named layer of a block-entity armature. */
	public static void play(Level level, BlockPos pos, String layer, Motion motion){
		send(level, pos, blockCommand(pos, ArmatureCommandPayload.Action.PLAY, layer, motion, 0f, "", 0));
	}

	/** Plays a motion on a block entity's armature, skipping block entities without a level. */
	public static void play(BlockEntity blockEntity, String layer, Motion motion){
		if(blockEntity.getLevel() != null) play(blockEntity.getLevel(), blockEntity.getBlockPos(), layer, motion);
	}

	/** Stops a block-entity armature layer, fading over {@code fadeSeconds}. */
	public static void stop(Level level, BlockPos pos, String layer, float fadeSeconds){
		send(level, pos, blockCommand(pos, ArmatureCommandPayload.Action.STOP, layer, null, fadeSeconds, "", 0));
	}

	/** Writes one variable on a block-entity armature. */
	public static void setVariable(Level level, BlockPos pos, String variable, double value){
		send(level, pos, blockCommand(pos, ArmatureCommandPayload.Action.VARIABLE, "", null, 0f, variable, value));
	}

	/** Plays a motion on the armature of the item held in {@code hand} by a living entity. */
	public static void playHeld(LivingEntity entity, InteractionHand hand, String layer, Motion motion){
		// Held-item commands use the holder's entity id and an off-hand flag. Any hand other than
		// OFF_HAND is sent as false, the main hand.
		send(entity, new ArmatureCommandPayload(ArmatureCommandPayload.Target.HELD,
				entity.getId(), BlockPos.ZERO, hand == InteractionHand.OFF_HAND,
				ArmatureCommandPayload.Action.PLAY, layer, motion, 0f, "", 0));
	}

	/** Writes one variable on a held item's armature; see {@link #playHeld}. */
	public static void setHeldVariable(LivingEntity entity, InteractionHand hand, String variable, double value){
		send(entity, new ArmatureCommandPayload(ArmatureCommandPayload.Target.HELD,
				entity.getId(), BlockPos.ZERO, hand == InteractionHand.OFF_HAND,
				ArmatureCommandPayload.Action.VARIABLE, "", null, 0f, variable, value));
	}

	/* -------------------------------------------------------------- wire */

	private static ArmatureCommandPayload entityCommand(Entity entity,
			ArmatureCommandPayload.Action action, String layer, Motion motion,
			float fade, String variable, double value){
		return new ArmatureCommandPayload(ArmatureCommandPayload.Target.ENTITY,
				entity.getId(), BlockPos.ZERO, false, action, layer, motion, fade, variable, value);
	}

	private static ArmatureCommandPayload blockCommand(BlockPos pos,
			ArmatureCommandPayload.Action action, String layer, Motion motion,
			float fade, String variable, double value){
		// Block commands are found by position, so the entity id is 0. immutable() keeps a mutable
		// position the caller reuses from changing the payload after it is built.
		return new ArmatureCommandPayload(ArmatureCommandPayload.Target.BLOCK,
				0, pos.immutable(), false, action, layer, motion, fade, variable, value);
	}

	private static void send(Entity entity, ArmatureCommandPayload payload){
		// On the client the command is handled at once and nothing goes over the network.
		if(entity.level().isClientSide()){
			ClientSide.run(payload);
			return;
		}
		// A server-side level that is not a ServerLevel drops the command silently.
		if(!(entity.level() instanceof ServerLevel level)) return;
		// Players tracking the entity, plus the entity itself when it is a player.
		List<ServerPlayer> players = new ArrayList<>();
		// The tracker map is keyed by entity id. No entry means the entity has no tracker yet, so
		// only the entity itself, if it is a player, can get the command.
		Object tracked = ((ChunkMapAccessor) level.getChunkSource().chunkMap).coolcatlib$getEntityMap().get(entity.getId());
		if(tracked != null){
			// Every connection currently seeing the entity gets the command.
			for(ServerPlayerConnection connection : ((TrackedEntityAccessor) tracked).coolcatlib$getSeenBy())
				players.add(connection.getPlayer());
		}
		// A player does not see itself in its own seen-by set, so it is added here. The contains
		// check stops it from getting the command twice.
		if(entity instanceof ServerPlayer self && !players.contains(self)) players.add(self);
		sendTo(players, payload);
	}

	private static void send(Level level, BlockPos pos, ArmatureCommandPayload payload){
		if(level.isClientSide()){
			ClientSide.run(payload);
			return;
		}
		if(!(level instanceof ServerLevel server)) return;
		// false asks for every player watching the block's chunk, not just those at the edge of
		// their view distance.
		sendTo(server.getChunkSource().chunkMap.getPlayers(new ChunkPos(pos), false), payload);
	}

	/** Sends the payload only to players whose client can receive it. */
	private static void sendTo(List<ServerPlayer> players, ArmatureCommandPayload payload){
		for(ServerPlayer player : players){
			// Clients that cannot take this payload type are skipped rather than sent a packet
			// they cannot decode.
			if(Network.canPlayerReceive(player, ArmatureCommandPayload.TYPE))
				Network.sendToPlayer(player, payload);
		}
	}

	/** Holds the reference to the client packet handler so it is only resolved on the client path. */
	private static final class ClientSide{
		/**
		 * This is only reached when the level is client-side.
		 */
		static void run(ArmatureCommandPayload payload){
			ArmatureClientPackets.handle(payload);
		}
	}
}
