package net.lannetra.coolcatcanvas.internal.client.sound;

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
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

/**
 * Resolves and applies the full filter stack onto OpenAL sources.
 *
 * <p>
 * Every source gets a send to two slots. Slot 0 is distortion (waveshaper with an EQ band), always wired. Slot 1 is reverb, only where the device exposes a second auxiliary send, otherwise reverb silently drops out.
 * </p>
 *
 * <p>EFX objects are allocated lazily once a context exists.</p>
 */
public final class SoundFilterManager {

    // Providers for always-on filters.
    private static final List<SoundFilterProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    // Named, fadeable slots, blended into one named filter below.
    private static final Map<class_2960, Named> NAMED = new LinkedHashMap<>();
    /**
     * Cached blend of every named slot. Only update() replaces it, and only when the blend
     * actually changes. apply reads it for each source.
     */
    private static volatile SoundFilter named = SoundFilter.NONE;

    // Distortion effect parameters.
    private static final float DISTORTION_EDGE = 0.3f;
    private static final float DISTORTION_EQ_CENTER = 700f;
    private static final float DISTORTION_EQ_BANDWIDTH = 2000f;

    // Lowpass cutoff of the distortion effect.
    private static final float DISTORTION_LOWPASS = 3000f;

    private static final float REVERB_DECAY = 2.8f;
    private static final float REVERB_DENSITY = 1f;
    private static final float REVERB_DIFFUSION = 0.9f;

    /**
     * These ints are OpenAL object names, valid only for the context held in filterContext.
     */
    private static int filter; // reusable dry LowpassFilter
    private static int distortionFilter;
    private static int reverbFilter;
    private static int distortionSlot; // auxiliary effect slot holding the waveshaper
    private static int reverbSlot; // auxiliary effect slot holding the reverb, 0 if no second send
    private static boolean reverbSupported;
    /**
     * The context the handles above were made for. A different current context makes ready()
     * allocate again.
     */
    private static long filterContext;
    private static boolean supported;

    private SoundFilterManager() {}

    /** Registers a provider for always-on filters, applied on top of the named filter. */
    public static SoundFilters.Registration register(SoundFilterProvider provider) {
        PROVIDERS.add(provider);
        return () -> {
            // Refreshes only if the provider was still registered, so closing a registration twice
            // does nothing the second time.
            if (PROVIDERS.remove(provider)) refresh();
        };
    }

    /** Re-resolves and re-applies filters to all active sources. */
    public static void refresh() {
        SoundManagerAccessor manager = (SoundManagerAccessor) class_310.method_1551().method_1483();
        ((SoundEngineAccessor) manager.coolcatlib$soundEngine()).coolcatlib$channelAccess()
                .method_19727(channels -> channels.forEach(c -> ((FilterableChannel) c).coolcatlib$refilter()));
    }

    // ---- named fadeable slots -----------------------------------------

    /** Sets (or moves) the named slot to {@code filter}, blending over {@code fadeTicks}. */
    public static void set(class_2960 id, SoundFilter filter, int fadeTicks) {
        Named current = NAMED.get(id);
        // Starts from the slot's current blended value, so moving a slot mid-fade continues
        // smoothly instead of jumping back.
        SoundFilter from = current != null ? current.now() : SoundFilter.NONE;
        // Replacing an existing key keeps its LinkedHashMap position, so the blend order in
        // update() stays the same.
        NAMED.put(id, new Named(from, filter, Math.max(0, fadeTicks), false));
        update();
    }

    /** Fades the named slot out over {@code fadeTicks}, or removes it at once when {@code fadeTicks <= 0}. */
    public static void clear(class_2960 id, int fadeTicks) {
        Named current = NAMED.get(id);
        if (current == null) return;
        if (fadeTicks <= 0) {
            NAMED.remove(id);
        } else {
            // A clearing entry fades to NONE, and tick() removes it once its fade completes.
            NAMED.put(id, new Named(current.now(), SoundFilter.NONE, fadeTicks, true));
        }
        update();
    }

    /** True while {@code id} has a slot. */
    public static boolean isSet(class_2960 id) {
        return NAMED.containsKey(id);
    }

    /** The blend of every named slot right now. */
    public static SoundFilter named() {
        return named;
    }

    /** True when the current device supports EFX. */
    public static boolean efx() {
        return supported;
    }

    /** True when EFX is supported and a second auxiliary send is available for reverb. */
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
            // With ticks 0, age 0 already meets ticks, so this returns to and never divides by
            // zero. Example: age 5 of 20 ticks gives from.lerp(to, 0.25).
            return age >= ticks ? to : from.lerp(to, (float) age / ticks);
        }
    }

    /** Advances the named fades by one tick; drops every slot while no level is loaded. */
    public static void tick(class_310 minecraft) {
        if (NAMED.isEmpty()) return;
        // No level is loaded, so every slot is dropped at once, fading or not.
        if (minecraft.field_1687 == null) {
            NAMED.clear();
            update();
            return;
        }

        boolean fading = false;
        var iterator = NAMED.values().iterator();
        while (iterator.hasNext()) {
            Named entry = iterator.next();
            // Finished entries that are not clearing stay at their target and no longer count as
            // fading, so a stable state triggers no update.
            if (entry.age < entry.ticks) {
                entry.age++;
                fading = true;
                if (entry.age >= entry.ticks && entry.clearing) {
                    // Removed through the iterator, because removing from the map directly while
                    // iterating would throw.
                    iterator.remove();
                }
            }
        }
        if (fading) update();
    }


    private static void update() {
        SoundFilter blend = SoundFilter.NONE;
        // Slots combine in insertion order via then(), starting from NONE when the map is empty.
        for (Named entry : NAMED.values()) blend = blend.then(entry.now());
        // Unchanged blend means no refresh, so idle ticks don't touch every channel.
        if (blend.equals(named)) return;
        named = blend;

        // Refresh only once the sound manager exists.
        if (class_310.method_1551().method_1483() != null) refresh();
    }

    /**
     * Applies the resolved filter stack to {@code source}.
     *
     * <p>The whole stack collapses into one direct filter and two auxiliary sends, regardless of how many providers contribute.</p>
     */
    public static void apply(int source, SoundContext sound) {
        // Relative sounds of category field_15250 skip the named blend, but providers still apply
        // to them.
        boolean menu = sound.relative() && sound.source() == class_3419.field_15250;
        SoundFilter combined = menu ? SoundFilter.NONE : named;
        for (SoundFilterProvider provider : PROVIDERS) combined = combined.then(provider.filter(sound));

        // Without an EFX-capable context the source is left as it is.
        if (!ready()) return;
        // Nothing modified, detach the direct filter and the sends.
        if (combined.isNone()) {
            AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, EXTEfx.AL_FILTER_NULL);
            AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, 0, 0, EXTEfx.AL_FILTER_NULL);
            // Send 1 only exists when the device exposed a second auxiliary send.
            if (reverbSupported) {
                AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, 0, 1, EXTEfx.AL_FILTER_NULL);
            }
            return;
        }

        // Dry path.
        EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, combined.gain());
        EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, combined.gainHF());
        AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, filter);

        // Distortion and reverb each get their own send filter, so the wet level never alters the
        // dry filter.
        send(source, 0, distortionSlot, distortionFilter, combined, combined.distortion());
        if (reverbSupported) {
            send(source, 1, reverbSlot, reverbFilter, combined, combined.reverb());
        }
    }

    /** Points {@code send} at the effect {@code slot} with {@code wet} as its level, or detaches it when {@code wet} is near zero. */
    private static void send(int source, int send, int slot, int sendFilter, SoundFilter filter, float wet) {
        if (wet <= 0.001f) {
            AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, 0, send, EXTEfx.AL_FILTER_NULL);
            return;
        }
        // The wet level scales only the send gain. Example: gain 0.8 with wet 0.5 gives 0.4, and
        // gainHF is passed through.
        EXTEfx.alFilterf(sendFilter, EXTEfx.AL_LOWPASS_GAIN, filter.gain() * wet);
        EXTEfx.alFilterf(sendFilter, EXTEfx.AL_LOWPASS_GAINHF, filter.gainHF());
        AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, slot, send, sendFilter);
    }

    /**
     * Lazily (re)allocates filters and effects, returning false until an EFX-capable
     * context exists. Re-allocates whenever the context changes.
     */
    private static boolean ready() {
        long context = ALC10.alcGetCurrentContext();
        if (context == 0L) return false;
        // Same context as last time: reuse the cached handles and result.
        if (context == filterContext) return supported;
        // Recorded before the extension check, so a device without EFX is not queried again on
        // every call.
        filterContext = context;

        long device = ALC10.alcGetContextsDevice(context);
        supported = ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX");
        if (!supported) return false;

        filter = EXTEfx.alGenFilters();
        EXTEfx.alFilteri(filter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
        distortionFilter = lowPass();
        reverbFilter = lowPass();

        // Always-wired slot 0: distortion (waveshaper + EQ-in-effect).
        int distortion = EXTEfx.alGenEffects();
        EXTEfx.alEffecti(distortion, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_DISTORTION);
        EXTEfx.alEffectf(distortion, EXTEfx.AL_DISTORTION_EDGE, DISTORTION_EDGE);
        EXTEfx.alEffectf(distortion, EXTEfx.AL_DISTORTION_EQCENTER, DISTORTION_EQ_CENTER);
        EXTEfx.alEffectf(distortion, EXTEfx.AL_DISTORTION_EQBANDWIDTH, DISTORTION_EQ_BANDWIDTH);
        EXTEfx.alEffectf(distortion, EXTEfx.AL_DISTORTION_LOWPASS_CUTOFF, DISTORTION_LOWPASS);
        distortionSlot = EXTEfx.alGenAuxiliaryEffectSlots();
        EXTEfx.alAuxiliaryEffectSloti(distortionSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, distortion);

        // Slot 1: reverb, only if a second send is available. Otherwise stay silent.
        int aux = ALC10.alcGetInteger(device, EXTEfx.ALC_MAX_AUXILIARY_SENDS);
        reverbSupported = aux >= 2;
        if (reverbSupported) {
            int reverb = EXTEfx.alGenEffects();
            EXTEfx.alEffecti(reverb, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
            EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_DECAY_TIME, REVERB_DECAY);
            EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_DENSITY, REVERB_DENSITY);
            EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_DIFFUSION, REVERB_DIFFUSION);
            reverbSlot = EXTEfx.alGenAuxiliaryEffectSlots();
            EXTEfx.alAuxiliaryEffectSloti(reverbSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, reverb);
        }

        // Any AL error during setup disables EFX for this context. It is not retried until the
        // current context changes.
        supported = AL10.alGetError() == AL10.AL_NO_ERROR;
        return supported;
    }

    private static int lowPass() {
        int made = EXTEfx.alGenFilters();
        EXTEfx.alFilteri(made, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
        return made;
    }
}
