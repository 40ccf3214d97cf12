package net.lannetra.coolcatcanvas.api.bossbar;

import java.util.ArrayList;
import java.util.function.Predicate;

import net.lannetra.coolcatcanvas.internal.bossbar.EntityBossBars;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * A boss bar bound to a living entity: a vanilla {@link ServerBossEvent} that,
 * once shown, is ticked by {@link EntityBossBars}, mirrors the entity's name and
 * health and shows itself to nearby players.
 * <pre>{@code
 * EntityBossBar.of(boss)
 *     .style(ResourceLocation.fromNamespaceAndPath("mymod", "boss_bars/dragon"))
 *     .color(BossBarColor.PURPLE)
 *     .range(64)
 *     .show();
 * }</pre>
 * A bar bound to a removed entity hides itself on the next tick.
 */
public final class EntityBossBar{

	private final LivingEntity entity;
	private final ServerBossEvent event;
	@Nullable private ResourceLocation style;
	private double range = 48.0;
	/**
	 * By default the only conditions are that the entity is alive and the player is in range.
	 */
	private Predicate<LivingEntity> showWhen = e -> true;
	private boolean running;

	private EntityBossBar(LivingEntity entity){
		this.entity = entity;
		// The bar reuses the entity's UUID and starts purple with the progress overlay. The name
		// set here is refreshed on every tick.
		this.event = new ServerBossEvent(entity.getUUID(), entity.getDisplayName(),
				BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
	}

	/** Binds a bar to an entity; chain configuration, then {@link #show()}. */
	public static EntityBossBar of(LivingEntity entity){
		return new EntityBossBar(entity);
	}

	/** The style to render (see {@code CustomBossBars#style}); {@code null} restores the vanilla bar. */
	public EntityBossBar style(@Nullable ResourceLocation style){
		this.style = style;
		// The style is applied to the event at once and bound to this entity's id.
		CustomBossBars.style(event, style, entity);
		return this;
	}

	public EntityBossBar color(BossEvent.BossBarColor color){
		event.setColor(color);
		return this;
	}

	public EntityBossBar overlay(BossEvent.BossBarOverlay overlay){
		event.setOverlay(overlay);
		return this;
	}

	public EntityBossBar darkenScreen(boolean darken){
		event.setDarkenScreen(darken);
		return this;
	}

	public EntityBossBar playBossMusic(boolean music){
		event.setPlayBossMusic(music);
		return this;
	}

	public EntityBossBar createWorldFog(boolean fog){
		event.setCreateWorldFog(fog);
		return this;
	}

	/** Only players within this many blocks see the bar (default 48); players past it (or in another level) are removed from it. */
	public EntityBossBar range(double blocks){
		this.range = blocks;
		return this;
	}

	/** Extra visibility condition (default: always). */
	public EntityBossBar showWhen(Predicate<LivingEntity> condition){
		this.showWhen = condition;
		return this;
	}

	/** Starts tracking. Harmless to call twice — a running bar is registered once. */
	public EntityBossBar show(){
		// The running flag keeps a bar from being added to EntityBossBars more than once.
		if(!running){
			running = true;
			EntityBossBars.add(this);
		}
		return this;
	}

	/** Stops tracking and removes every player; {@link #show()} can revive the bar later. */
	public void hide(){
		// Clearing running makes the next tick return false.
		running = false;
		event.removeAllPlayers();
	}

	public LivingEntity entity(){
		return entity;
	}

	public ServerBossEvent event(){
		return event;
	}

	@Nullable
	public ResourceLocation style(){
		return style;
	}

	/**
	 * Mirrors the entity (called by {@link EntityBossBars}): name, health, and
	 * the players in the entity's level within {@link #range}.
	 *
	 * @return {@code false} when the bar is not running or its entity was removed.
	 */
	public boolean tick(){
		if(!running) return false;
		if(entity.isRemoved()){
			hide();
			return false;
		}
		event.setName(entity.getDisplayName());
		// Progress is health over max health, so 30 of 120 gives 0.25. A max health of 0 gives 0
		// instead of dividing by zero.
		event.setProgress(entity.getMaxHealth() > 0 ? entity.getHealth() / entity.getMaxHealth() : 0f);
		boolean shown = entity.isAlive() && showWhen.test(entity);
		// This loops over a copy, because removePlayer changes the event's player set.
		for(ServerPlayer player : new ArrayList<>(event.getPlayers())){
			// A player is dropped when the bar is not shown, or the player is in another level,
			// out of range or dead.
			if(!shown || player.level() != entity.level() || player.distanceTo(entity) > range || !player.isAlive())
				event.removePlayer(player);
		}
		if(shown && entity.level() instanceof ServerLevel level){
			for(ServerPlayer player : level.players()){
				// addPlayer does nothing for a player who is already added, so re-adding every
				// in-range player each tick is harmless.
				if(player.distanceTo(entity) <= range && player.isAlive()) event.addPlayer(player);
			}
		}
		return true;
	}
}
