package net.lannetra.coolcatcanvas.internal.client.vfx;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.lannetra.coolcatcanvas.api.client.camera.CameraShake;
import net.lannetra.coolcatcanvas.api.client.vfx.Curve;
import net.lannetra.coolcatcanvas.api.client.vfx.Rift;
import net.lannetra.coolcatcanvas.api.client.vfx.RiftSpec;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxDraw;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxFrame;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxMaterial;
import net.lannetra.coolcatcanvas.api.client.vfx.WorldParticles;
import net.lannetra.coolcatcanvas.api.client.vfx.WorldRifts;
import net.lannetra.coolcatcanvas.api.client.vfx.WorldVfx;
import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Owns every live {@link Rift} and renders each into a single {@link VfxMaterial#RIFT_SHADER} quad.
 *
 * <p>A rift is one quad standing upright at its world position. It turns horizontally to face either
 * its explicit facing direction or the camera, so it never goes edge-on to the view.</p>
 *
 * <p>Rifts register as a {@link VfxManager} pass, so they are drawn alongside the rest of the effects.</p>
 *
 * <p>Each {@link RiftSpec} carries the whole look (colour, size, timing, sounds, shake, particles) and a
 * rift is started either from a full spec ({@link #open}) or by name ({@link #openNamed}). Specs referenced
 * by id resolve through {@link #register}.</p>
 */
public final class RiftManager {

    /** The floating sheet itself — alpha blended so it carries soft edges and translucency. */
    private static final VfxMaterial MATERIAL = VfxMaterial.alpha(VfxMaterial.GLOW)
            .withSoftness(0.35f)
            .withShader(VfxMaterial.RIFT_SHADER);
    /** The flash when a rift opens or finishes closing. */
    private static final VfxMaterial FLASH = VfxMaterial.additive(VfxMaterial.GLOW);
    /** The expanding ring released when a rift finishes closing. */
    private static final VfxMaterial RING = VfxMaterial.additive(VfxMaterial.RING).withSoftness(0.2f);

    /** How much larger than its stated size a rift's quad is drawn. */
    private static final float MARGIN = 1.7f;

    /** Beyond this squared distance from the camera a rift is not drawn (but keeps ticking). */
    private static final double DRAW_RANGE_SQR = 160d * 160d;

    /**
     * Keyed by spec id; a later put under the same id replaces the earlier spec.
     */
    private static final Map<ResourceLocation, RiftSpec> SPECS = new HashMap<>();
    /**
     * Insertion-ordered, so tick and render visit rifts in the order they were opened. Keying by
     * UUID is what lets open() hand back an existing rift.
     */
    private static final Map<UUID, Instance> RIFTS = new LinkedHashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();

    private RiftManager() {}

    /**
     * Seeds the default spec under WorldRifts.DEFAULT, overwriting anything registered there
     * before init, then hooks render into the shared effect passes.
     */
    public static void init() {
        SPECS.put(WorldRifts.DEFAULT, RiftSpec.DEFAULT);
        VfxManager.register(CoolCatCanvas.rl("rifts"), RiftManager::render);
    }

    /** Associate {@code id} with {@code spec} so a gameplay event can open it with {@link #openNamed} alone. */
    public static void register(ResourceLocation id, RiftSpec spec) {
        // Rifts already open keep the spec they were opened with; only later opens see the
        // replacement.
        SPECS.put(id, spec);
    }

    /** The spec registered under {@code id}, or {@code null} if none. */
    public static @Nullable RiftSpec spec(ResourceLocation id) {
        return SPECS.get(id);
    }

    public static @Nullable Rift get(UUID id) {
        return RIFTS.get(id);
    }

    /**
     * Drops every rift at once with no close sound, shake or flash.
     */
    public static void clear() {
        RIFTS.clear();
    }

    /**
     * Open a rift keyed by {@code id}: spawn {@code spec}'s mouth at {@code position}. If a rift with the
     * same id is already open, that rift is returned instead. A negative {@code openTicks} holds it open
     * until {@link #close(UUID)}.
     */
    public static Rift open(UUID id, RiftSpec spec, Vec3 position, int openTicks) {
        Instance existing = RIFTS.get(id);
        // The existing rift is returned unchanged even if spec, position or openTicks differ, and
        // even while it is closing, because it stays in the map until it is GONE.
        if (existing != null) return existing;

        Instance rift = new Instance(spec, position, openTicks, RANDOM.nextFloat() * 100f);
        ClientLevel level = Minecraft.getInstance().level;
        // With no level the rift is returned already GONE and never stored, so get(id) stays null
        // and a later open with the same id starts fresh.
        if (level == null) {
            rift.phase = Rift.Phase.GONE;
            return rift;
        }
        RIFTS.put(id, rift);

        // Forces the alpha byte to 255 whatever the high bits of spec.color() hold.
        int rgb = 0xFF_000000 | spec.color();
        // The flash lasts half the opening but never less than 6 ticks: openTicks 20 gives 10,
        // openTicks 8 gives 6.
        WorldVfx.flash(FLASH, position, Curve.of(0.2f, spec.height() * 0.9f, 0.0f).easing(Easing.EXPO_OUT, Easing.SINE_IN_OUT), rgb, Math.max(6, spec.openTicks() / 2));
        play(level, spec.openSound(), position, spec.volume(), 0.9f + RANDOM.nextFloat() * 0.2f);
        if (spec.shake() > 0f) {
            // The shake reaches 6 times the rift height and lasts the whole opening.
            CameraShake.shake(position, spec.height() * 6.0f, spec.shake(), spec.openTicks());
        }
        return rift;
    }

    /**
     * Open the rift registered under {@code specId} (see {@link #register}). An unregistered id is a
     * no-op with a debug log.
     */
    public static void openNamed(UUID id, ResourceLocation specId, Vec3 position, int openTicks) {
        RiftSpec spec = SPECS.get(specId);
        if (spec == null) {
            CoolCatCanvas.LOGGER.debug("Asked to open unknown rift {}", specId);
            return;
        }
        open(id, spec, position, openTicks);
    }

    /** Close a rift by id if it exists and is still open/opening. */
    public static void close(UUID id) {
        Instance rift = RIFTS.get(id);
        if (rift != null) rift.close();
    }

    private static void play(ClientLevel level, @Nullable SoundEvent sound, Vec3 at, float volume, float pitch) {
        if (sound != null) level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.AMBIENT, volume, pitch, false);
    }

    /**
     * Advance every rift's clock and drop the finished ones. Without a level all rifts are discarded;
     * while paused nothing advances.
     */
    public static void tick(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        // Leaving the world discards all rifts without their close effects.
        if (level == null) {
            RIFTS.clear();
            return;
        }
        // While paused, age and phaseAge freeze, so every timeline resumes where it stopped.
        if (minecraft.isPaused() || RIFTS.isEmpty()) return;
        // Ticks and removes in one pass, so a rift that turns GONE during this tick is dropped
        // immediately, along with one removed through remove().
        RIFTS.values().removeIf(rift -> { rift.tick(level); return rift.phase == Rift.Phase.GONE; });
    }

    /** Draw every open rift into one buffered rift-shader pass. */
    private static void render(VfxFrame frame) {
        if (RIFTS.isEmpty()) return;
        Vec3 camera = frame.cameraPosition();

        VfxDraw draw = frame.draw(MATERIAL);
        for (Instance rift : RIFTS.values()) {
            Vec3 at = rift.position;
            // Compares squared distances (160 * 160 = 25600), so no square root is needed.
            if (at.distanceToSqr(camera) > DRAW_RANGE_SQR) continue;
            float open = rift.openness(frame.partialTick());
            // Skips rifts that are practically shut. A GONE rift always reports 0.
            if (open <= 0.004f) continue;

            RiftSpec spec = rift.spec;
            // Horizontal in-plane "right" axis, perpendicular to the facing direction (or the direction to
            // the camera). Without a usable horizontal direction it falls back to the x axis.
            double fx = rift.facing != null ? rift.facing.x : camera.x - at.x;
            double fz = rift.facing != null ? rift.facing.z : camera.z - at.z;
            double flen = Math.sqrt(fx * fx + fz * fz);
            // Right = (-fz, fx) / length, a quarter turn of the facing in the horizontal plane.
            // Facing (0, 0, 1) gives right (-1, 0). With the camera straight above, length is
            // below 1.0E-4 and the x axis is used.
            double rx = flen < 1.0E-4 ?  1.0 : -fz / flen;
            double rz = flen < 1.0E-4 ? 0.0 :  fx / flen;

            // A square quad, enlarged by MARGIN past the rift's stated height.
            float halfH = spec.height() * 0.5f * MARGIN;
            // The half-width equals the half-height, so the quad is always square. Width only
            // reaches the shader through the UV range. Height 2 gives halfH 1.7, a 3.4 by 3.4
            // quad.
            double w = halfH;
            Vec3 topLeft     = new Vec3(at.x - rx * w, at.y + halfH, at.z - rz * w);
            Vec3 bottomLeft  = new Vec3(at.x - rx * w, at.y - halfH, at.z - rz * w);
            Vec3 bottomRight = new Vec3(at.x + rx * w, at.y - halfH, at.z + rz * w);
            Vec3 topRight    = new Vec3(at.x + rx * w, at.y + halfH, at.z + rz * w);

            // UV range of the quad: the width/height ratio and the current openness scale the shader's
            // space, so the void widens and heightens as the rift opens.
            float aspect = spec.width() / spec.height();
            // Width 1, height 2 and open 1 give aspect 0.5 and u = 3.4. The 0.02 floor caps u at
            // MARGIN / (aspect * 0.02) as openness nears zero.
            float u = MARGIN / (aspect * Math.max(open, 0.02f));
            // From openness 0.4 upward v stays at MARGIN (1.7). At openness 0.1 it is 1.7 / 0.25 =
            // 6.8.
            float v = MARGIN / Mth.clamp(open * 2.5f, 0.05f, 1f);
            // Alpha saturates early in the opening and fades out at the end of the close.
            int alpha = Math.round(255f * Mth.clamp(open * 6.0f, 0f, 1f));

            // UVs span -u..u and -v..v, so the shader's origin sits at the quad centre. While
            // OPEN, openness can exceed 1, which shrinks u slightly.
            draw.quad(topLeft, bottomLeft, bottomRight, topRight, -u, -v, u, v, ARGB.color(alpha, spec.color()));
        }
    }

    /** One live rift — the {@link Rift} view plus its driven timeline. */
    private static final class Instance implements Rift {
        final RiftSpec spec;
        final Vec3 position;
        /**
         * Negative means the rift stays OPEN until close() is called.
         */
        final int holdTicks;
        final float seed;
        /** Horizontal facing direction (y zeroed, normalised); {@code null} means it faces the camera. */
        @Nullable Vec3 facing;

        Rift.Phase phase = Phase.OPENING;
        /**
         * age runs for the whole life and drives the breathing. phaseAge restarts at 0 whenever a
         * phase is entered.
         */
        int age;
        int phaseAge;

        Instance(RiftSpec spec, Vec3 position, int holdTicks, float seed) {
            this.spec = spec;
            this.position = position;
            this.holdTicks = holdTicks;
            this.seed = seed;
        }

        void tick(ClientLevel level) {
            // Both counters advance before the phase checks, so the first check in a phase sees
            // phaseAge 1.
            age++;
            phaseAge++;

            switch (phase) {
                case OPENING -> {
                    if (phaseAge >= spec.openTicks()) enter(Phase.OPEN);
                }
                case OPEN -> {
                    // ambientTicks must be nonzero. With 40 the sound plays at phaseAge 1, 41, 81
                    // and so on.
                    if (phaseAge % spec.ambientTicks() == 1) {
                        RiftManager.play(level, spec.ambientSound(), position, spec.volume() * 0.6f, 0.8f + RANDOM.nextFloat() * 0.4f);
                    }
                    motes();
                    // The hold is counted from entering OPEN, so the total life is about openTicks
                    // + holdTicks + closeTicks.
                    if (holdTicks >= 0 && phaseAge >= holdTicks) close();
                }
                case CLOSING -> {
                    if (phaseAge >= spec.closeTicks()) {
                        // The close releases an expanding ring plus a shrinking flash.
                        int rgb = 0xFF_000000 | spec.color();
                        WorldVfx.flash(RING, position, Curve.of(0.1f, spec.height() * 0.8f).easing(Easing.EXPO_OUT), rgb, 10);
                        WorldVfx.flash(FLASH, position, Curve.of(spec.height() * 0.5f, 0f), rgb, 6);
                        // Set directly rather than through enter(); GONE never reads phaseAge.
                        phase = Phase.GONE;
                    }
                }
                case GONE -> {
                    // Dropped from the map by RiftManager.tick(Minecraft).
                }
            }
        }

        /** Spawn particles around the mouth, drifting in toward its centre. */
        private void motes() {
            if (spec.particles() == null) return;
            float rate = spec.particleRate();
            // A fractional rate is dithered. For rate 2.3, two motes spawn every tick plus a third
            // 30% of the time, averaging 2.3.
            int spawn = Mth.floor(rate) + (RANDOM.nextFloat() < (rate - Mth.floor(rate)) ? 1 : 0);
            for (int i = 0; i < spawn; i++) {
                double a = RANDOM.nextDouble() * Math.PI * 2.0;
                // Spawn radius runs from 0.45 to 0.8 times the height, so r is never zero for a
                // positive height.
                double r = spec.height() * (0.45 + RANDOM.nextDouble() * 0.35);
                double x = position.x + Math.cos(a) * r;
                double y = position.y + (RANDOM.nextDouble() - 0.5) * spec.height();
                double z = position.z + Math.sin(a) * r;
                // Inward speed runs from 0.05 to 0.09 blocks per tick.
                double speed = 0.05 + RANDOM.nextDouble() * 0.04;
                Vec3 toward = position.subtract(x, y, z).normalize().scale(speed);
                WorldParticles.spawn(spec.particles(), x, y, z, toward.x, toward.y, toward.z);
            }
        }

        private void enter(Phase next) {
            this.phase = next;
            this.phaseAge = 0;
        }

        @Override public RiftSpec spec() { return spec; }
        @Override public Vec3 position() { return position; }
        @Override public Phase phase() { return phase; }

        @Override
        public float openness(float partialTick) {
            // This local shadows the field age, which the OPEN case reads explicitly as this.age.
            float age = phaseAge + partialTick;
            return switch (phase) {
                case OPENING -> Easing.BACK_OUT.apply(Mth.clamp(age / spec.openTicks(), 0f, 1f));
                // Swings between 0.96 and 1.04 with a period of about 2π / 0.11 ≈ 57 ticks.
                case OPEN    -> 1.0f + 0.04f * Mth.sin((this.age + partialTick) * 0.11f); // a slow, living breath
                case CLOSING -> 1.0f - Easing.CUBIC_IN.apply(Mth.clamp(age / spec.closeTicks(), 0f, 1f));
                case GONE    -> 0f;
            };
        }

        @Override
        public void close() {
            // Ignored once CLOSING or GONE, so repeated calls never replay the sound or shake.
            if (phase != Phase.OPENING && phase != Phase.OPEN) return;
            enter(Phase.CLOSING);
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) {
                RiftManager.play(level, spec.closeSound(), position, spec.volume(), 0.9f + RANDOM.nextFloat() * 0.2f);
            }
            if (spec.shake() > 0f) {
                // The closing shake uses 70% of the opening strength and lasts the whole close.
                CameraShake.shake(position, spec.height() * 6.0f, spec.shake() * 0.7f, spec.closeTicks());
            }
        }

        @Override
        public void remove() {
            // Skips the close sound, shake and flashes. The rift is dropped on the next unpaused
            // tick.
            this.phase = Phase.GONE;
        }

        @Override
        public Rift facing(@Nullable Vec3 toward) {
            // A direction that is (nearly) vertical has no usable horizontal part, so the rift
            // goes back to facing the camera.
            this.facing = toward == null || toward.horizontalDistanceSqr() < 1.0E-8
                    ? null
                    : new Vec3(toward.x, 0.0, toward.z).normalize();
            return this;
        }
    }
}
