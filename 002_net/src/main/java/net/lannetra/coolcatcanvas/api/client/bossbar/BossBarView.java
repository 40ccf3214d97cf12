package net.lannetra.coolcatcanvas.api.client.bossbar;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * A read-only per-frame snapshot of one boss bar handed to a {@link BossBarRenderer}.
 *
 * @param event    the tracked event (name, color, overlay)
 * @param style    the style id the bar is rendered with
 * @param entity   the boss entity when one is known, else {@code null}
 * @param progress current health fraction in {@code [0, 1]}
 * @param trail    lagging secondary health fraction (diverges from {@code progress} after a hit)
 * @param hurt     0..1 hit envelope
 * @param time     animation time, for stateless animation
 */
public record BossBarView(
	BossEvent event,
	ResourceLocation style,
	@Nullable Entity entity,
	float progress,
	float trail,
	float hurt,
	float time
) {
	/** The boss's display name (what vanilla renders above the bar). */
	public Component name() {
		// The name comes from the event rather than the entity, so it is present even when entity
		// is null.
		return this.event.getName();
	}

	/** The boss entity when one is known, else {@code null}. */
	@Nullable
	public Entity entity() {
		// Declared explicitly so the accessor carries @Nullable. It returns the component as
		// stored.
		return this.entity;
	}
}
