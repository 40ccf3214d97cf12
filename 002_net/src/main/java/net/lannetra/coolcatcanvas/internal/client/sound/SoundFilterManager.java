package net.lannetra.coolcatcanvas.internal.client.sound;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lannetra.coolcatcanvas.api.client.sound.SoundContext;
import net.lannetra.coolcatcanvas.api.client.sound.SoundFilter;
import net.lannetra.coolcatcanvas.api.client.sound.SoundFilterProvider;
import net.lannetra.coolcatcanvas.api.client.sound.SoundFilters;
import net.lannetra.coolcatcanvas.internal.mixin.client.sound.SoundEngineAccessor;
import net.lannetra.coolcatcanvas.internal.mixin.client.sound.SoundManagerAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

/**
 * Turns {@link SoundFilterProvider}s' answers into real OpenAL routing.
 *
 * <p>A source is routed through a shared direct low-pass filter and up to two auxiliary
 * sends: one into a {@code DISTORTION} effect slot and one into a {@code REVERB} effect slot,
 * each with its own send filter. Reverb is only used if the device reports enough auxiliary
 * sends (see {@code alcGetInteger(device, ALC_MAX_AUXILIARY_SENDS)}).
 *
 * <p>The OpenAL objects are created for the current context; the context that created them
 * is tracked and everything is rebuilt when it changes.
 */
public final class SoundFilterManager {
	/**
	 * A copy-on-write list lets apply() iterate while providers are registered or removed.
	 */
	private static final List<SoundFilterProvider> PROVIDERS = new CopyOnWriteArrayList<>();

	/**
	 * Named filters with fade state, each contributing its <em>current</em> lerp value.
	 * Insertion-ordered so composition is deterministic across ticks.
	 */
	private static final Map<ResourceLocation, Named> NAMED = new LinkedHashMap<>();

	/**
	 * The composite of every named filter right now, read by {@link #apply(int, SoundContext)}.
	 */
	private static volatile SoundFilter named = SoundFilter.NONE;

	private static final float DISTORTION_EDGE = 0.3f;
	private static final float DISTORTION_EQ_CENTER = 700f;
	private static final float DISTORTION_EQ_BANDWIDTH = 2000f;
	private static final float DISTORTION_LOWPASS = 3000f;
	private static final float REVERB_DECAY = 2.8f;
	private static final float REVERB_DENSITY = 1f;
	private static final float REVERB_DIFFUSION = 0.9f;

	private static int filter;
	private static int distortionFilter;
	private static int reverbFilter;
	private static int distortionSlot;
	private static int reverbSlot;
	private static boolean reverbSupported;

	private static long filterContext;
	private static boolean supported;

	private SoundFilterManager() {}

	/**
	 * Registers a provider.
	 *
	 * @param provider decides filters per sound
	 * @return a handle that removes it again and re-routes existing channels
	 */
	public static SoundFilters.Registration register(SoundFilterProvider provider) {
		PROVIDERS.add(provider);
		return () -> {
			// Refresh only when the provider was still registered, so a second call to the handle
			// does nothing.
			if (PROVIDERS.remove(provider)) {
				refresh();
			}
		};
	}

	/**
	 * Asks every still-playing channel whether to keep or change its filter.
	 */
	public static void refresh() {
		SoundManagerAccessor manager = (SoundManagerAccessor) Minecraft.getInstance().getSoundManager();
		((SoundEngineAccessor) manager.coolcatlib$soundEngine()).coolcatlib$channelAccess()
				.executeOnChannels(channels -> channels.forEach(channel -> ((FilterableChannel) channel).coolcatlib$refilter()));
	}

	// -- Named filters ----------------------------------------------------------------------

	/**
	 * Activates a named filter, fading in towards {@code target} over {@code fadeTicks}.
	 * Re-setting under the same id retargets from wherever the filter is <em>right now</em>,
	 * so redirection is seamless. {@code fadeTicks <= 0} applies instantly.
	 */
	public static void set(ResourceLocation id, SoundFilter target, int fadeTicks) {
		Named current = NAMED.get(id);
		SoundFilter from = current == null ? SoundFilter.NONE : current.now();
		// Clearing is false here, so setting during a fade-out cancels the pending removal.
		NAMED.put(id, new Named(from, target, Math.max(0, fadeTicks), false));
		update();
	}

	/**
	 * Deactivates a named filter, fading it out over {@code fadeTicks}.
	 */
	public static void clear(ResourceLocation id, int fadeTicks) {
		Named current = NAMED.get(id);
		if (current == null) {
			return;
		}

		if (fadeTicks <= 0) {
			NAMED.remove(id);
		} else {
			NAMED.put(id, new Named(current.now(), SoundFilter.NONE, fadeTicks, true));
		}

		update();
	}

	/**
	 * Whether a named filter is currently present (fading in or out counts until the fade-out ends).
	 */
	public static boolean isSet(ResourceLocation id) {
		return NAMED.containsKey(id);
	}

	/**
	 * The current composite of every named filter.
	 */
	public static SoundFilter named() {
		return named;
	}

	/**
	 * Whether the EFX extension is available.
	 */
	public static boolean efx() {
		return supported;
	}

	/**
	 * Whether the reverb send is available.
	 */
	public static boolean reverb() {
		return supported && reverbSupported;
	}

	/**
	 * Advances every fade by one tick.
	 */
	public static void tick(Minecraft minecraft) {
		if (NAMED.isEmpty()) {
			return;
		}

		// No world loaded: drop every named filter.
		if (minecraft.level == null) {
			// There is no fade-out here, so the composite drops to none at once.
			NAMED.clear();
			update();
			return;
		}

		boolean fading = false;
		Iterator<Named> iterator = NAMED.values().iterator();
		while (iterator.hasNext()) {
			Named entry = iterator.next();
			// Finished fades are skipped, and a set filter then holds its target indefinitely.
			// Only entries made by clear() are removed, on the tick their fade ends: the third
			// tick for fadeTicks 3.
			if (entry.age >= entry.ticks) {
				continue;
			}
			entry.age++;
			fading = true;

			if (entry.age >= entry.ticks && entry.clearing) {
				iterator.remove();
			}
		}

		// Channels refresh only on ticks where some fade advanced.
		if (fading) {
			update();
		}
	}

	private static void update() {
		SoundFilter combined = SoundFilter.NONE;
		// Composition runs in insertion order. Retargeting an existing id keeps its place, since
		// put on a present key leaves LinkedHashMap order unchanged.
		for (Named entry : NAMED.values()) {
			combined = combined.then(entry.now());
		}

		// An unchanged composite skips refresh, which would otherwise re-filter every playing
		// channel.
		if (combined.equals(named)) {
			return;
		}

		named = combined;
		// Before the sound manager exists, the composite is only stored, and apply() reads it
		// later.
		if (Minecraft.getInstance().getSoundManager() != null) {
			refresh();
		}
	}

	/**
	 * A named filter mid-fade.
	 */
	private static final class Named {
		private final SoundFilter from;
		private final SoundFilter to;
		private final int ticks;
		private final boolean clearing;

		private int age;

		Named(SoundFilter from, SoundFilter to, int ticks, boolean clearing) {
			this.from = from;
			this.to = to;
			this.ticks = ticks;
			this.clearing = clearing;
		}

		SoundFilter now() {
			// A 20-tick fade at age 5 lerps a quarter of the way, at 0.25. When ticks is 0, age >=
			// ticks holds at once, so the target is returned without dividing by zero.
			return age >= ticks ? to : from.lerp(to, (float) age / ticks);
		}
	}

	/**
	 * Applies the effective filter for {@code sound} to its channel, or removes filtering.
	 */
	public static void apply(int source, SoundContext sound) {
		// UI sounds skip the named composite but still pass through every provider.
		SoundFilter combined = sound.source() == net.minecraft.sounds.SoundSource.UI ? SoundFilter.NONE : named;
		for (SoundFilterProvider provider : PROVIDERS) {
			combined = combined.then(provider.filter(sound));
		}

		if (!ready()) {
			return;
		}

		if (combined.isNone()) {
			AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, EXTEfx.AL_FILTER_NULL);
			AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, 0, 0, 0);
			// Send 1 is touched only when the device has it.
			if (reverbSupported) {
				AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, 0, 1, 0);
			}
			return;
		}

		EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, combined.gain());
		EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, combined.gainHF());
		AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, filter);

		send(source, 0, distortionSlot, distortionFilter, combined, combined.distortion());

		if (reverbSupported) {
			send(source, 1, reverbSlot, reverbFilter, combined, combined.reverb());
		}
	}

	private static void send(int source, int send, int slot, int sendFilter, SoundFilter filter, float amount) {
		// Near-zero amounts detach the send instead of routing an almost silent signal into the
		// effect.
		if (amount <= 0.001f) {
			AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, 0, send, 0);
			return;
		}

		// The send's gain scales with the effect amount.
		EXTEfx.alFilterf(sendFilter, EXTEfx.AL_LOWPASS_GAIN, filter.gain() * amount);
		EXTEfx.alFilterf(sendFilter, EXTEfx.AL_LOWPASS_GAINHF, filter.gainHF());
		AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, slot, send, sendFilter);
	}

	/**
	 * Builds the OpenAL objects for the current context, rebuilding after a context change.
	 */
	private static boolean ready() {
		long context = ALC10.alcGetCurrentContext();
		if (context == 0L) {
			return false;
		}
		// Objects are built once per context, and a new current context rebuilds them all.
		if (context == filterContext) {
			return supported;
		}

		filterContext = context;
		long device = ALC10.alcGetContextsDevice(context);
		supported = ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX");
		if (!supported) {
			return false;
		}

		filter = lowPass();
		distortionFilter = lowPass();
		reverbFilter = lowPass();

		int distortion = EXTEfx.alGenEffects();
		EXTEfx.alEffecti(distortion, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_DISTORTION);
		EXTEfx.alEffectf(distortion, EXTEfx.AL_DISTORTION_EDGE, DISTORTION_EDGE);
		EXTEfx.alEffectf(distortion, EXTEfx.AL_DISTORTION_EQCENTER, DISTORTION_EQ_CENTER);
		EXTEfx.alEffectf(distortion, EXTEfx.AL_DISTORTION_EQBANDWIDTH, DISTORTION_EQ_BANDWIDTH);
		EXTEfx.alEffectf(distortion, EXTEfx.AL_DISTORTION_LOWPASS_CUTOFF, DISTORTION_LOWPASS);
		distortionSlot = EXTEfx.alGenAuxiliaryEffectSlots();
		EXTEfx.alAuxiliaryEffectSloti(distortionSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, distortion);

		// Reverb uses send index 1, so the device must offer at least two auxiliary sends.
		reverbSupported = ALC10.alcGetInteger(device, EXTEfx.ALC_MAX_AUXILIARY_SENDS) >= 2;
		if (reverbSupported) {
			// The standard (not EAX) reverb.
			int reverb = EXTEfx.alGenEffects();
			EXTEfx.alEffecti(reverb, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
			EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_DECAY_TIME, REVERB_DECAY);
			EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_DENSITY, REVERB_DENSITY);
			EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_DIFFUSION, REVERB_DIFFUSION);
			reverbSlot = EXTEfx.alGenAuxiliaryEffectSlots();
			EXTEfx.alAuxiliaryEffectSloti(reverbSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, reverb);
		}

		// Any OpenAL error pending after setup marks EFX unsupported for this context.
		supported = AL10.alGetError() == AL10.AL_NO_ERROR;
		return supported;
	}

	private static int lowPass() {
		int made = EXTEfx.alGenFilters();
		EXTEfx.alFilteri(made, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
		return made;
	}
}
