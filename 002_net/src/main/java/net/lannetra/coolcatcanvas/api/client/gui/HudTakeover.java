package net.lannetra.coolcatcanvas.api.client.gui;

import java.util.function.BooleanSupplier;

import net.lannetra.coolcatcanvas.internal.client.gui.HudTakeoverManager;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.ResourceLocation;

/**
 * Takeover of the game HUD by a custom view while it is active.
 */
public final class HudTakeover {
	private HudTakeover() {}

	/** The custom view drawn in place of the game HUD. */
	@FunctionalInterface
	public interface View {
		void extract(GuiGraphicsExtractor gui, DeltaTracker deltaTracker);
	}

	/** Registers a takeover under {@code id}, shown while {@code active} holds. */
	public static void register(ResourceLocation id, BooleanSupplier active, View view) {
		HudTakeoverManager.register(id, active, view);
	}

	/** Removes a takeover, returning whether one was removed. */
	public static boolean unregister(ResourceLocation id) {
		return HudTakeoverManager.unregister(id);
	}
}
