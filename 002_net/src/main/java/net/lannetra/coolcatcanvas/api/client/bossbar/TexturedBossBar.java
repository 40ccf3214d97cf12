package net.lannetra.coolcatcanvas.api.client.bossbar;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * A declarative {@link BossBarRenderer} that draws a boss bar from regions of one texture sheet: a frame strip,
 * a fill, an optional lagging drain trail, threshold marks and an optional pulsing highlight, with an optional jolt and
 * flash on hits. Every region is a plain field on the {@link Builder}. Register it through
 * {@link BossBarRenderers#register}.
 * <p>
 * Regions are source pixels in the declared {@code textureWidth x textureHeight}; everything is 1:1 on screen.
 */
public final class TexturedBossBar implements BossBarRenderer {
	/** A fixed paint at a health threshold. */
	private record Mark(float at, int u, int v, int width, int height, int offsetY) {
	}

	private final ResourceLocation texture;
	private final int textureWidth;
	private final int textureHeight;
	private final int frameU;
	private final int frameV;
	private final int frameWidth;
	private final int frameHeight;
	private final int trackX;
	private final int trackY;
	private final int trackWidth;
	private final int trackHeight;
	private final int fillU;
	private final int fillV;
	private final int trailU;
	private final int trailV;
	private final boolean hasTrail;
	private final List<Mark> marks;
	private final int pulseU;
	private final int pulseV;
	private final int pulseWidth;
	private final int pulseHeight;
	private final int pulseX;
	private final int pulseY;
	private final boolean hasPulse;
	private final int nameColor;
	private final boolean jolt;
	private final boolean flash;

	private TexturedBossBar(final Builder builder) {
		this.texture = builder.texture;
		this.textureWidth = builder.textureWidth;
		this.textureHeight = builder.textureHeight;
		this.frameU = builder.frameU;
		this.frameV = builder.frameV;
		this.frameWidth = builder.frameWidth;
		this.frameHeight = builder.frameHeight;
		this.trackX = builder.trackX;
		this.trackY = builder.trackY;
		this.trackWidth = builder.trackWidth;
		this.trackHeight = builder.trackHeight;
		this.fillU = builder.fillU;
		this.fillV = builder.fillV;
		this.trailU = builder.trailU;
		this.trailV = builder.trailV;
		this.hasTrail = builder.hasTrail;
		// Copied so that mark() calls on the builder after build() do not change this bar.
		this.marks = List.copyOf(builder.marks);
		this.pulseU = builder.pulseU;
		this.pulseV = builder.pulseV;
		this.pulseWidth = builder.pulseWidth;
		this.pulseHeight = builder.pulseHeight;
		this.pulseX = builder.pulseX;
		this.pulseY = builder.pulseY;
		this.hasPulse = builder.hasPulse;
		this.nameColor = builder.nameColor;
		this.jolt = builder.jolt;
		this.flash = builder.flash;
	}

	/** A builder over {@code texture}, whose full canvas is {@code textureWidth x textureHeight}. */
	public static Builder builder(final ResourceLocation texture, final int textureWidth, final int textureHeight) {
		return new Builder(texture, textureWidth, textureHeight);
	}

	@Override
	public int render(final GuiGraphicsExtractor graphics, final BossBarView bar, final int y) {
		final Minecraft minecraft = Minecraft.getInstance();
		// Centres the frame. For example, with guiWidth 480 and the default 182-wide frame, left
		// is 240 - 91 = 149.
		int left = graphics.guiWidth() / 2 - this.frameWidth / 2;
		if (this.jolt && bar.hurt() > 0.0F) {
			// Sideways shake of up to ±2 px, scaled by hurt, so it dies out as the hit envelope
			// falls to 0. The name is not shaken because it is centred independently.
			left += Math.round(Mth.sin(bar.time() * 3.0F) * 2.0F * bar.hurt());
		}
		// The name sits centred above the strip in the configured color.
		final Component name = bar.name();
		graphics.text(minecraft.font, name, graphics.guiWidth() / 2 - minecraft.font.width(name) / 2, y, this.nameColor);
		// The frame starts one pixel below the name's text line.
		final int top = y + minecraft.font.lineHeight + 1;
		graphics.blit(RenderPipelines.GUI_TEXTURED, this.texture, left, top, this.frameU, this.frameV, this.frameWidth,
			this.frameHeight, this.textureWidth, this.textureHeight);
		// The bar row is blitted from the sheet's own fill and trail regions.
		final int trackLeft = left + this.trackX;
		final int trackTop = top + this.trackY;
		// Progress is clamped before scaling. For example, 0.5 on a 182-wide track gives 91 px of
		// fill.
		final int progress = Math.round(this.trackWidth * Mth.clamp(bar.progress(), 0.0F, 1.0F));
		final int trail = Math.round(this.trackWidth * Mth.clamp(bar.trail(), 0.0F, 1.0F));
		// The trail covers only the span from the fill edge to the trail edge. Its u is offset by
		// progress so sheet columns line up with screen columns. It is drawn before the fill.
		if (this.hasTrail && trail > progress) {
			graphics.blit(RenderPipelines.GUI_TEXTURED, this.texture, trackLeft + progress, trackTop, this.trailU + progress,
				this.trailV, trail - progress, this.trackHeight, this.textureWidth, this.textureHeight);
		}
		// Zero-width fill blits are skipped, which also skips the flash at zero health.
		if (progress > 0) {
			graphics.blit(RenderPipelines.GUI_TEXTURED, this.texture, trackLeft, trackTop, this.fillU, this.fillV, progress,
				this.trackHeight, this.textureWidth, this.textureHeight);
			if (this.flash && bar.hurt() > 0.5F) {
				// The flash appears only in the upper half of the hit envelope. Its alpha rises
				// from 0 at hurt 0.5 to 0.4 at hurt 1.
				graphics.fill(trackLeft, trackTop, trackLeft + progress, trackTop + this.trackHeight, ARGB.white((bar.hurt() - 0.5F) * 0.8F));
			}
		}
		for (final Mark mark : this.marks) {
			// A mark is painted once health is at or below its threshold. It is centred on that
			// threshold's x; for example, at 0.25 on a 182-wide track it is centred 46 px in.
			if (bar.progress() <= mark.at) {
				final int markX = trackLeft + Math.round(this.trackWidth * mark.at) - mark.width / 2;
				graphics.blit(RenderPipelines.GUI_TEXTURED, this.texture, markX, trackTop + mark.offsetY, mark.u, mark.v,
					mark.width, mark.height, this.textureWidth, this.textureHeight);
			}
		}
		if (this.hasPulse) {
			// Pulse speed rises from 0.12 at full health to 0.37 at zero.
			final float speed = 0.12F + (1.0F - bar.progress()) * 0.25F;
			// Negative sine is clipped to 0 and the result raised to the 4th power. This gives
			// short peaks and a dark half cycle; alpha then spans 0.35 to 1.0.
			final float weight = (float) Math.pow(Math.max(0.0D, Math.sin(bar.time() * speed)), 4.0D);
			// The pulse is placed by its centre at (pulseX, pulseY) relative to the frame's
			// top-left, so it moves with the jolt.
			graphics.blit(RenderPipelines.GUI_TEXTURED, this.texture, left + this.pulseX - this.pulseWidth / 2,
				top + this.pulseY - this.pulseHeight / 2, this.pulseU, this.pulseV, this.pulseWidth, this.pulseHeight,
				this.textureWidth, this.textureHeight, ARGB.white(0.35F + 0.65F * weight));
		}
		// The height reported for stacking is the name line, a 1 px gap, the frame and 4 px of
		// spacing. With a 9 px font and the default frame that is 19.
		return minecraft.font.lineHeight + 1 + this.frameHeight + 4;
	}

	public static final class Builder {
		private final ResourceLocation texture;
		private final int textureWidth;
		private final int textureHeight;
		private int frameU;
		private int frameV;
		/**
		 * The defaults match vanilla's 182x5 boss bar strip.
		 */
		private int frameWidth = 182;
		private int frameHeight = 5;
		private int trackX;
		private int trackY;
		private int trackWidth = 182;
		private int trackHeight = 5;
		private int fillU;
		private int fillV;
		private int trailU;
		private int trailV;
		/**
		 * Only trail() sets this. The fill has no flag and is always drawn when progress is above
		 * 0.
		 */
		private boolean hasTrail;
		private final List<Mark> marks = new ArrayList<>();
		private int pulseU;
		private int pulseV;
		private int pulseWidth;
		private int pulseHeight;
		private int pulseX;
		/**
		 * Only pulse() sets this. at() alone only moves a pulse and does not enable one.
		 */
		private int pulseY;
		private boolean hasPulse;
		private int nameColor = 0xFFFFFFFF;
		private boolean jolt = true;
		private boolean flash = true;

		private Builder(final ResourceLocation texture, final int textureWidth, final int textureHeight) {
			this.texture = texture;
			this.textureWidth = textureWidth;
			this.textureHeight = textureHeight;
		}

		/** The frame strip, as a source rect in the sheet canvas (182x5 by default). */
		public Builder frame(final int u, final int v, final int width, final int height) {
			this.frameU = u;
			this.frameV = v;
			this.frameWidth = width;
			this.frameHeight = height;
			return this;
		}

		/** The bar row inside the frame, relative to the strip's top-left. */
		public Builder track(final int x, final int y, final int width, final int height) {
			this.trackX = x;
			this.trackY = y;
			this.trackWidth = width;
			this.trackHeight = height;
			return this;
		}

		/** The source position of the fill region. */
		public Builder fill(final int u, final int v) {
			this.fillU = u;
			this.fillV = v;
			return this;
		}

		/** The ghosted drain run, blitted between the fill and the lagging trail's edge. */
		public Builder trail(final int u, final int v) {
			this.trailU = u;
			this.trailV = v;
			this.hasTrail = true;
			return this;
		}

		/** A threshold milestone, painted while health is at or below {@code at}. */
		public Builder mark(final float at, final int u, final int v, final int width, final int height, final int offsetY) {
			this.marks.add(new Mark(at, u, v, width, height, offsetY));
			return this;
		}

		/** The pulsing highlight over the strip — quickens as health falls. */
		public Builder pulse(final int u, final int v, final int width, final int height) {
			this.pulseU = u;
			this.pulseV = v;
			this.pulseWidth = width;
			this.pulseHeight = height;
			this.hasPulse = true;
			return this;
		}

		/** Where the pulse sits on the strip. */
		public Builder at(final int x, final int y) {
			this.pulseX = x;
			this.pulseY = y;
			return this;
		}

		/** The ARGB name color. */
		public Builder nameColor(final int argb) {
			this.nameColor = argb;
			return this;
		}

		/** Whether a hit jolts the bar sideways and flashes the fill. */
		public Builder onHit(final boolean jolt, final boolean flash) {
			this.jolt = jolt;
			this.flash = flash;
			return this;
		}

		public TexturedBossBar build() {
			return new TexturedBossBar(this);
		}
	}
}
