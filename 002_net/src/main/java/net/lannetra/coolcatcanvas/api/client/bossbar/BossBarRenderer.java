package net.lannetra.coolcatcanvas.api.client.bossbar;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A pluggable boss-health-bar layout, registered under a style {@link net.minecraft.resources.ResourceLocation} via
 * {@link BossBarRenderers#register}.
 * <p>Return the total pixels consumed (the next boss stacks below by that much); internal layout past that is private to
 * the renderer.
 */
@FunctionalInterface
public interface BossBarRenderer {
	/** Draw {@code bar} starting at vertical {@code y}; return the height used. */
	int render(GuiGraphicsExtractor graphics, BossBarView bar, int y);
}
