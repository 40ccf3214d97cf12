package net.lannetra.coolcatcanvas.api.client.bossbar;

import net.lannetra.coolcatcanvas.internal.client.bossbar.BossBarClient;
import net.minecraft.resources.ResourceLocation;

/** Registers a {@link BossBarRenderer} under a boss bar style id. */
public final class BossBarRenderers {
	/**
	 * Static entry point only; instances are never created.
	 */
	private BossBarRenderers() {
	}

	/** Route boss bars of the given {@code style} to {@code renderer}. */
	public static void register(final ResourceLocation style, final BossBarRenderer renderer) {
		// Registration is forwarded to the client boss bar registry.
		BossBarClient.register(style, renderer);
	}
}
