package net.lannetra.coolcatcanvas.api.bossbar;

import net.lannetra.coolcatcanvas.internal.bossbar.StyledBossEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Styles boss bars.
 */
public final class CustomBossBars{

	private CustomBossBars(){
	}

	/** Styles a bar, or restores the default bar with {@code null}. */
	public static void style(ServerBossEvent bar, @Nullable ResourceLocation style){
		// With no entity the bound id becomes -1.
		style(bar, style, null);
	}

	/**
	 * Styles a bar and binds it to an entity; without an entity the bound id is {@code -1}.
	 */
	public static void style(ServerBossEvent bar, @Nullable ResourceLocation style, @Nullable Entity entity){
		((StyledBossEvent) bar).coolcatlib$setStyle(style, entity == null ? -1 : entity.getId());
	}

	/** The bar's active style, or {@code null} for the default. */
	@Nullable
	public static ResourceLocation styleOf(ServerBossEvent bar){
		// The cast throws ClassCastException if the bar does not implement StyledBossEvent.
		return ((StyledBossEvent) bar).coolcatlib$style();
	}
}
