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
 * OpenAL EFX plumbing: a low-pass direct filter, one distortion effect slot and one reverb
 * effect slot, each with its own send filter. Everything is created once per AL context and
 * only re-parameterized when a source is filtered.
 */
public final class SoundFilterManager {
    private static final List<SoundFilterProvider> PROVIDERS = new CopyOnWriteArrayList<>();
    private static final Map<ResourceLocation, Named> NAMED = new LinkedHashMap<>();
    /** The fold of every active named filter, blended toward its fade target. */
    private static volatile SoundFilter named = SoundFilter.NONE;

    private SoundFilterManager() {
    }

    public static SoundFilters.Registration register(SoundFilterProvider provider) {
        PROVIDERS.add(provider);
        // Only an actual removal refilters, so calling the handle twice refilters once.
        return () -> {
            if (PROVIDERS.remove(provider)) refresh();
        };
    }

    /** Refilters every playing source — the only way to change a sound in flight. */
    public static void refresh() {
        final var access = ((SoundEngineAccessor) ((SoundManagerAccessor) Minecraft.m_91087_()
                .m_91106_()).coolcatlib$soundEngine()).coolcatlib$channelAccess();
        access.m_120137_(channels -> channels.forEach(channel
                -> ((FilterableChannel) channel).coolcatlib$refilter()));
    }

    // --- Named/scoped filters: per id with a linear fade ---------------------------

    /**
     * Sets the named filter {@code id}, blending over {@code fadeTicks} (the client
     * tick clock) from whatever is currently applied — a follow-up set fades from
     * mid-blend instead of snapping. {@code fadeTicks <= 0} snaps.
     */
    public static void set(ResourceLocation id, SoundFilter filter, int fadeTicks) {
        final var current = NAMED.get(id);
        final var from = current == null ? SoundFilter.NONE : current.now();
        // A new entry starts at age 0. A zero fade makes now() return the target at once, since
        // age 0 >= ticks 0.
        NAMED.put(id, new Named(from, filter, Math.max(0, fadeTicks), false));
        update();
    }

    /** Fades the named filter {@code id} back to clean over {@code fadeTicks}, then drops it. */
    public static void clear(ResourceLocation id, int fadeTicks) {
        final var current = NAMED.get(id);
        if (current == null) return;
        // A non-positive fade removes the entry outright with no blend, so isSet turns false
        // immediately.
        if (fadeTicks <= 0) {
            NAMED.remove(id);
        } else {
            // The entry stays under its id while fading out, so isSet stays true until tick drops
            // it.
            NAMED.put(id, new Named(current.now(), SoundFilter.NONE, fadeTicks, true));
        }
        update();
    }

    public static boolean isSet(ResourceLocation id) {
        return NAMED.containsKey(id);
    }

    /** The folded, blended value of every active named filter — what {@code set}/{@code clear} drive. */
    public static SoundFilter named() {
        return named;
    }

    /** Whether the current device supports EFX. */
    public static boolean efx() {
        return supported;
    }

    /** Whether EFX is supported and the device has a second auxiliary send for reverb. */
    public static boolean reverb() {
        return supported && reverbSupported;
    }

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
            // Example: with ticks 10 and age 4 the filter is 40% of the way from 'from' to 'to'.
            // The age check also keeps a zero tick count from being divided by.
            return age >= ticks ? to : from.lerp(to, (float) age / ticks);
        }
    }

    /** Advances every timed fade; called once per client tick. */
    public static void tick(final Minecraft minecraft) {
        // Every change to the map is followed by update(), so an empty map has already folded to
        // NONE.
        if (NAMED.isEmpty()) return;
        // No world loaded: drop every named filter.
        if (minecraft.f_91073_ == null) {
            // Entries that are still fading are dropped too, and the fold returns to NONE.
            NAMED.clear();
            update();
            return;
        }
        var changed = false;
        final Iterator<Named> iterator = NAMED.values().iterator();
        while (iterator.hasNext()) {
            final var entry = iterator.next();
            // Settled set entries are not advanced, but they stay in the map and keep contributing
            // their target to the fold.
            if (entry.age >= entry.ticks) {
                continue; // already settled, nothing left to advance
            }
            entry.age++;
            changed = true;
            // Only clearing entries leave the map when their fade ends. Set entries remain until
            // cleared.
            if (entry.age >= entry.ticks && entry.clearing) iterator.remove();
        }
        if (changed) update();
    }

    /**
     * Folds every active named entry in {@link #NAMED} into one {@link SoundFilter}, in
     * insertion order, and refilters the world if anything actually changed. Only named
     * filters participate; providers are unaffected.
     */
    private static void update() {
        var next = SoundFilter.NONE;
        for (final var entry : NAMED.values()) {
            // The fold follows map order. Re-setting an existing id keeps its original slot in the
            // LinkedHashMap.
            next = next.then(entry.now());
        }
        // Skips refiltering every channel when the fold did not change, for example when a filter
        // that was already clean is cleared.
        if (next.equals(named)) return;
        named = next;
        // Before the sound manager exists, only the value is stored. Sources pick it up when apply
        // runs.
        if (Minecraft.m_91087_().m_91106_() != null) {
            refresh();
        }
    }

    // --- The AL plumbing -----------------------------------------------------------

    /**
     * Composes the named filters with every provider's filter, then pushes the result onto
     * the source. Relative {@link SoundSource#MASTER} sounds skip the named filters.
     */
    public static void apply(final int source, final SoundContext sound) {
        // Relative MASTER sounds still get provider filters, just not the named ones.
        final var menu = sound.relative() && sound.source() == SoundSource.MASTER;
        var combined = menu ? SoundFilter.NONE : named;
        for (final var provider : PROVIDERS) {
            combined = combined.then(provider.filter(sound));
        }
        // The fold is computed even without EFX, but AL is touched only once ready() succeeds.
        if (!ready()) return;
        if (combined.isNone()) {
            // Detach the direct filter and every send.
            AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, 0);
            AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, 0, 0, 0);
            if (reverbSupported) {
                AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, 0, 1, 0);
            }
            return;
        }
        // One shared filter serves every source. A source takes the filter's values when it is
        // attached, so the parameters must be set before the attach.
        EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, combined.gain());
        EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, combined.gainHF());
        AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, filter);
        // A negligible level detaches the slot from that send.
        sendOrOff(source, 0, distortionSlot, distortionFilter, combined, combined.distortion());
        if (reverbSupported) {
            sendOrOff(source, 1, reverbSlot, reverbFilter, combined, combined.reverb());
        }
    }

    private static void sendOrOff(final int source, final int send, final int slot, final int sendFilter,
                                  final SoundFilter combined, final float level) {
        // Levels at or below 0.001 detach this send instead of feeding the slot a near-silent
        // signal.
        if (level <= 0.001F) {
            AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, 0, send, 0);
            return;
        }
        // Send gain scales with the level: gain 0.8 at level 0.5 feeds 0.4 into the slot, with the
        // same HF damping as the direct path.
        EXTEfx.alFilterf(sendFilter, EXTEfx.AL_LOWPASS_GAIN, combined.gain() * level);
        EXTEfx.alFilterf(sendFilter, EXTEfx.AL_LOWPASS_GAINHF, combined.gainHF());
        AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, slot, send, sendFilter);
    }

    // --- Lazy EFX setup, rebuilt whenever the AL context changes --------------------

    private static int filter, distortionFilter, reverbFilter;
    private static int distortionSlot, reverbSlot;
    private static boolean reverbSupported;
    private static long filterContext;
    private static boolean supported;

    private static final float DISTORTION_EDGE = 0.3F;
    private static final float DISTORTION_EQ_CENTER = 700.0F;
    private static final float DISTORTION_EQ_BANDWIDTH = 2000.0F;
    private static final float DISTORTION_LOWPASS = 3000.0F;

    private static final float REVERB_DECAY = 2.8F;
    private static final float REVERB_DENSITY = 1.0F;
    private static final float REVERB_DIFFUSION = 0.9F;

    private static int lowPass() {
        final var made = EXTEfx.alGenFilters();
        EXTEfx.alFilteri(made, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
        return made;
    }

    private static boolean ready() {
        final var context = ALC10.alcGetCurrentContext();
        if (context == 0L) return false;
        // Setup runs once per AL context. A new context from a device change rebuilds every
        // filter, effect and slot.
        if (context == filterContext) return supported;
        // Recorded before probing, so a context without EFX is not probed again on every call.
        filterContext = context;
        final var device = ALC10.alcGetContextsDevice(context);
        supported = ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX");
        if (!supported) return false;
        filter = lowPass();
        distortionFilter = lowPass();
        reverbFilter = lowPass();

        final var distortion = EXTEfx.alGenEffects();
        EXTEfx.alEffecti(distortion, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_DISTORTION);
        EXTEfx.alEffectf(distortion, EXTEfx.AL_DISTORTION_EDGE, DISTORTION_EDGE);
        EXTEfx.alEffectf(distortion, EXTEfx.AL_DISTORTION_EQCENTER, DISTORTION_EQ_CENTER);
        EXTEfx.alEffectf(distortion, EXTEfx.AL_DISTORTION_EQBANDWIDTH, DISTORTION_EQ_BANDWIDTH);
        EXTEfx.alEffectf(distortion, EXTEfx.AL_DISTORTION_LOWPASS_CUTOFF, DISTORTION_LOWPASS);
        distortionSlot = EXTEfx.alGenAuxiliaryEffectSlots();
        EXTEfx.alAuxiliaryEffectSloti(distortionSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, distortion);

        // Reverb needs a second auxiliary send on the device.
        reverbSupported = ALC10.alcGetInteger(device, EXTEfx.ALC_MAX_AUXILIARY_SENDS) >= 2;
        if (reverbSupported) {
            final var reverb = EXTEfx.alGenEffects();
            EXTEfx.alEffecti(reverb, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
            EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_DECAY_TIME, REVERB_DECAY);
            EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_DENSITY, REVERB_DENSITY);
            EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_DIFFUSION, REVERB_DIFFUSION);
            reverbSlot = EXTEfx.alGenAuxiliaryEffectSlots();
            EXTEfx.alAuxiliaryEffectSloti(reverbSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, reverb);
        }
        // Any AL error during setup disables filtering for this context.
        supported = AL10.alGetError() == 0;
        return supported;
    }
}
