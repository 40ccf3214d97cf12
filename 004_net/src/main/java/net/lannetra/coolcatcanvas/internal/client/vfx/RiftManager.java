/*
 * Keeps a table of rift specs by resource id and a table of live rifts by UUID, moves each live
 * rift through its phases once per client tick, and draws them from a render callback registered
 * with VfxManager. init() must run first, because it seeds the default spec and hooks render().
 * open() creates an Instance, stores it and fires the opening flash, sound and shake. tick()
 * advances every stored Instance and drops those that reach GONE, and render() turns each visible
 * one into a single camera-facing quad. State is static and shared, including one random source
 * for pitches and particles.
 */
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
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5253;
import net.minecraft.class_5819;
import net.minecraft.class_638;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side registry and driver of rifts.
 * Keyed by a {@code UUID} so repeat opens with the same id return the existing rift.
 */
public final class RiftManager {
    /** Alpha-blended glow drawn with the rift shader and soft edges. */
    static private final VfxMaterial MATERIAL = VfxMaterial.alpha(VfxMaterial.GLOW)
            .withSoftness(0.35F)
            .withShader(VfxMaterial.RIFT_SHADER);

    /** Additive blend, used for the open and close flashes. */
    static private final VfxMaterial FLASH = VfxMaterial.additive(VfxMaterial.GLOW);
    /** Additive blend with a ring texture, used for the close shockwave. */
    static private final VfxMaterial RING = VfxMaterial.additive(VfxMaterial.RING).withSoftness(0.2F);

    /** Padding factor applied around the rift's rectangle and its texture coordinates. */
    static private final float MARGIN = 1.7F;

    /** Squared distance beyond which rifts are not drawn. */
    static private final double DRAW_RANGE_SQR = 160.0 * 160.0;

    /**
     * Specs by id. register() replaces an earlier spec under the same id, and init() puts the
     * default one here.
     */
    static private final Map<class_2960, RiftSpec> SPECS = new HashMap<>();
    /**
     * Live rifts in insertion order, so ticking and drawing follow the order they were opened in.
     * Entries leave only through tick() removal, clear() or a missing level.
     */
    static private final Map<UUID, Instance> RIFTS = new LinkedHashMap<>();
    static private final class_5819 RANDOM = class_5819.method_43047();

    private RiftManager() {}

    /**
     * Must run once before openNamed(id, WorldRifts.DEFAULT, ...) can find the default spec, and
     * before any rift is drawn.
     */
    static public void init() {
        SPECS.put(WorldRifts.DEFAULT, RiftSpec.DEFAULT);
        VfxManager.register(CoolCatCanvas.rl("rifts"), RiftManager::render);
    }

    static public void register(class_2960 id, RiftSpec spec) {
        SPECS.put(id, spec);
    }

    static public @Nullable RiftSpec spec(class_2960 id) {
        return SPECS.get(id);
    }

    static public @Nullable Rift get(UUID id) {
        return RIFTS.get(id);
    }

    static public void clear() {
        RIFTS.clear();
    }

    /* ===== Controls ===== */

    static public Rift open(UUID id, RiftSpec spec, class_243 position, int openTicks) {
        // Reopening with an id that is still live returns the running rift unchanged, even if
        // spec, position or openTicks differ.
        Instance existing = RIFTS.get(id);
        if (existing != null) {
            return existing;
        }
        // The openTicks argument becomes the Instance's hold time in OPEN, while the opening
        // animation length comes from spec.openTicks(). A negative value keeps the rift open until
        // close() or remove().
        Instance rift = new Instance(spec, position, openTicks, RANDOM.method_43057() * 100.0F);
        class_638 level = class_310.method_1551().field_1687;
        // With no level loaded, the rift comes back already GONE and is never stored, so get(id)
        // later yields null and no effects play.
        if (level == null) {
            rift.phase = Rift.Phase.GONE;
            return rift;
        }
        RIFTS.put(id, rift);
        // Sets the top byte to 0xFF whatever spec.color() holds there.
        int color = 0xFF000000 | spec.color();
        // The flash lasts half the spec's opening time but at least 6 ticks: openTicks 20 gives
        // 10, and openTicks 8 gives 6.
        WorldVfx.flash(FLASH, position,
                Curve.of(0.2F, spec.height() * 0.9F, 0.0F).easing(Easing.EXPO_OUT, Easing.SINE_IN_OUT),
                color, Math.max(6, spec.openTicks() / 2));
        play(level, spec.openSound(), position, spec.volume(), 0.9F + RANDOM.method_43057() * 0.2F);
        // A shake of zero or less skips the camera shake. Otherwise its radius is six times the
        // rift height and it lasts the opening time.
        if (spec.shake() > 0.0F) {
            CameraShake.shake(position, spec.height() * 6.0F, spec.shake(), spec.openTicks());
        }
        return rift;
    }

    /** Open by the id a {@link RiftSpec} was registered under. */
    static public void openNamed(UUID id, class_2960 specId, class_243 position, int openTicks) {
        // An unknown spec id is logged at debug level and ignored, so nothing opens.
        RiftSpec spec = SPECS.get(specId);
        if (spec == null) {
            CoolCatCanvas.LOGGER.debug("Asked to open unknown rift {}", specId);
            return;
        }
        open(id, spec, position, openTicks);
    }

    /**
     * Unknown ids are ignored. A closed rift stays in the table until its closing phase ends in
     * tick().
     */
    static public void close(UUID id) {
        Instance rift = RIFTS.get(id);
        if (rift != null) {
            rift.close();
        }
    }

    /**
     * A null sound plays nothing, so a spec may leave any of its sounds unset.
     */
    static private void play(class_638 level, @Nullable class_3414 sound, class_243 at, float volume, float pitch) {
        if (sound != null) {
            level.method_8486(at.field_1352, at.field_1351, at.field_1350, sound, class_3419.field_15256, volume, pitch,
                    false);
        }
    }

    /* ===== Per-tick step ===== */

    static public void tick(class_310 minecraft) {
        // Losing the level drops every rift at once, with no close effects.
        class_638 level = minecraft.field_1687;
        if (level == null) {
            RIFTS.clear();
            return;
        }
        // When method_1493() is true the rifts are frozen: ages stop advancing and nothing is
        // removed.
        if (minecraft.method_1493() || RIFTS.isEmpty()) {
            return;
        }
        // Each rift ticks before the GONE test, so one that finishes closing this tick, or was
        // remove()d, is dropped in the same pass and not drawn again.
        RIFTS.values().removeIf(rift -> {
            rift.tick(level);
            return rift.phase == Rift.Phase.GONE;
        });
    }

    /* ===== Rendering ===== */

    static private void render(VfxFrame frame) {
        if (RIFTS.isEmpty()) {
            return;
        }
        class_243 camera = frame.cameraPosition();
        // Every rift this frame goes into one draw with MATERIAL.
        VfxDraw draw = frame.draw(MATERIAL);

        for (Instance rift : RIFTS.values()) {
            class_243 at = rift.position;
            // A rift whose method_1025 result against the camera exceeds DRAW_RANGE_SQR is
            // skipped.
            if (at.method_1025(camera) > DRAW_RANGE_SQR) {
                continue;
            }
            // Uses the partial tick so the animation moves smoothly between ticks. Openness of
            // 0.004 or less is skipped.
            float open = rift.openness(frame.partialTick());
            if (open <= 0.004F) {
                continue;
            }
            RiftSpec spec = rift.spec;

            // Horizontal facing direction, defaulting to the camera so the rift faces the viewer.
            double dx = rift.facing != null ? rift.facing.field_1352 : camera.field_1352 - at.field_1352;
            double dz = rift.facing != null ? rift.facing.field_1350 : camera.field_1350 - at.field_1350;
            double flat = Math.sqrt(dx * dx + dz * dz);
            // (rx, rz) is the unit vector at right angles to the horizontal facing and forms the
            // quad's horizontal edge. When the camera is almost straight above or below, flat is
            // near zero and the edge falls back to the x axis.
            double rx = flat < 1.0E-4 ? 1.0 : -dz / flat;
            double rz = flat < 1.0E-4 ? 0.0 : dx / flat;

            // The quad is square, with half side height × 0.5 × MARGIN. A height of 4 gives half
            // 3.4, so a 6.8 by 6.8 quad centred on the position.
            float halfHeight = spec.height() * 0.5F * MARGIN;
            double halfWidth = halfHeight;

            class_243 topLeft = new class_243(at.field_1352 - rx * halfWidth, at.field_1351 + halfHeight,
                    at.field_1350 - rz * halfWidth);
            class_243 bottomLeft = new class_243(at.field_1352 - rx * halfWidth, at.field_1351 - halfHeight,
                    at.field_1350 - rz * halfWidth);
            class_243 bottomRight = new class_243(at.field_1352 + rx * halfWidth, at.field_1351 - halfHeight,
                    at.field_1350 + rz * halfWidth);
            class_243 topRight = new class_243(at.field_1352 + rx * halfWidth, at.field_1351 + halfHeight,
                    at.field_1350 + rz * halfWidth);

            // Width only affects the UV range, not the geometry. The UVs span -across..across
            // horizontally and -along..along vertically.
            float aspect = spec.width() / spec.height();
            // Both spans shrink as openness rises. With width 1, height 4 and open 1: across = 1.7
            // / 0.25 = 6.8 and along = 1.7. At open 0.2: across = 1.7 / 0.05 = 34 and along = 1.7
            // / 0.5 = 3.4. The floors 0.02 and 0.05 keep the divisors above zero.
            float across = MARGIN / (aspect * Math.max(open, 0.02F));
            float along = MARGIN / class_3532.method_15363(open * 2.5F, 0.05F, 1.0F);
            // Alpha ramps over the first sixth of openness. Open 0.1 gives round(255 × 0.6) = 153,
            // and any open of 1/6 or more gives 255.
            int alpha = Math.round(255.0F * class_3532.method_15363(open * 6.0F, 0.0F, 1.0F));

            draw.quad(topLeft, bottomLeft, bottomRight, topRight,
                    -across, -along, across, along,
                    class_5253.class_5254.method_58144(alpha, spec.color()));
        }
    }

    /* ===== Instance ===== */

    static private final class Instance implements Rift {
        final RiftSpec spec;
        final class_243 position;
        /**
         * Ticks to stay OPEN before closing by itself; a negative value means never.
         */
        final int holdTicks;
        final float seed;
        /**
         * Horizontal unit direction set by facing(), or null to turn toward the camera every
         * frame.
         */
        @Nullable class_243 facing;

        /**
         * Phases run OPENING, OPEN, CLOSING, GONE. age counts every tick since creation, while
         * phaseAge restarts at 0 on each enter(), so per-phase timings read phaseAge.
         */
        Rift.Phase phase = Rift.Phase.OPENING;
        int age;
        int phaseAge;

        Instance(RiftSpec spec, class_243 position, int holdTicks, float seed) {
            this.spec = spec;
            this.position = position;
            this.holdTicks = holdTicks;
            this.seed = seed;
        }

        void tick(class_638 level) {
            age++;
            phaseAge++;
            switch (this.phase) {
                case OPENING -> {
                    if (this.phaseAge >= this.spec.openTicks()) {
                        enter(Rift.Phase.OPEN);
                    }
                }
                case OPEN -> {
                    // Plays when phaseAge mod ambientTicks is 1, so with ambientTicks 40 it sounds
                    // on ticks 1, 41, 81 of OPEN, at 0.6 of the spec volume.
                    if (this.phaseAge % this.spec.ambientTicks() == 1) {
                        play(level, this.spec.ambientSound(), this.position, this.spec.volume() * 0.6F,
                                0.8F + RANDOM.method_43057() * 0.4F);
                    }
                    motes();
                    // Auto-close after holdTicks of OPEN. close() moves the rift to CLOSING, so
                    // this fires once.
                    if (this.holdTicks >= 0 && this.phaseAge >= this.holdTicks) {
                        close();
                    }
                }
                case CLOSING -> {
                    // The end of CLOSING fires a ring burst and a short shrinking flash, then sets
                    // GONE directly. The manager's removeIf drops it in the same pass.
                    if (this.phaseAge >= this.spec.closeTicks()) {
                        int color = 0xFF000000 | this.spec.color();
                        WorldVfx.flash(RING, this.position, Curve.of(0.1F, this.spec.height() * 0.8F)
                                .easing(Easing.EXPO_OUT), color, 10);
                        WorldVfx.flash(FLASH, this.position, Curve.of(this.spec.height() * 0.5F, 0.0F), color, 6);
                        this.phase = Rift.Phase.GONE;
                    }
                }
                // GONE does nothing here; only age and phaseAge keep counting.
                default -> {
                }
            }
        }

        /**
         * Spawns particles around the rift, each moving back toward its centre; a spec with no
         * particles spawns none.
         */
        private void motes() {
            if (this.spec.particles() == null) {
                return;
            }
            float rate = this.spec.particleRate();
            // Fractional rates average out over ticks: rate 2.3 yields 2 motes, plus a third with
            // chance 0.3.
            int count = class_3532.method_15375(rate)
                    + (RANDOM.method_43057() < rate - class_3532.method_15375(rate) ? 1 : 0);
            for (int i = 0; i < count; i++) {
                double angle = RANDOM.method_43058() * Math.PI * 2.0;
                // The horizontal distance from the centre is 0.45 to 0.8 of the height, and the
                // vertical offset is up to half the height either way.
                double reach = this.spec.height() * (0.45 + RANDOM.method_43058() * 0.35);
                double x = this.position.field_1352 + Math.cos(angle) * reach;
                double y = this.position.field_1351 + (RANDOM.method_43058() - 0.5) * this.spec.height();
                double z = this.position.field_1350 + Math.sin(angle) * reach;
                double speed = 0.05 + RANDOM.method_43058() * 0.04;
                // The velocity points from the spawn spot to the rift position, normalised and
                // scaled to a speed of 0.05 to 0.09.
                class_243 pull = this.position.method_1023(x, y, z).method_1029().method_1021(speed);
                WorldParticles.spawn(this.spec.particles(), x, y, z, pull.field_1352, pull.field_1351, pull.field_1350);
            }
        }

        /**
         * Phase changes into OPEN and CLOSING come through here so phaseAge restarts. GONE is set
         * directly instead.
         */
        private void enter(Rift.Phase next) {
            this.phase = next;
            this.phaseAge = 0;
        }

        @Override public RiftSpec spec() { return this.spec; }
        @Override public class_243 position() { return this.position; }
        @Override public Rift.Phase phase() { return this.phase; }

        /**
         * Gives the scale render() draws with: rising from 0 while opening, near 1 while open,
         * falling to 0 while closing, and 0 once gone.
         */
        @Override
        public float openness(float partialTick) {
            float time = this.phaseAge + partialTick;
            return switch (this.phase) {
                // Progress is phaseAge plus the partial tick over spec.openTicks(), clamped to
                // 0..1, so tick 10 of a 20-tick opening feeds 0.5 to BACK_OUT.
                case OPENING -> Easing.BACK_OUT.apply(class_3532.method_15363(time / this.spec.openTicks(), 0.0F, 1.0F));
                // Uses total age, not phaseAge, adding 0.04 times a term of age to 1.
                case OPEN -> 1.0F + 0.04F * class_3532.method_15374((this.age + partialTick) * 0.11F);
                // Runs the clamped closing progress through CUBIC_IN and subtracts it from 1, so
                // the scale shrinks over closeTicks.
                case CLOSING -> 1.0F - Easing.CUBIC_IN.apply(class_3532.method_15363(time / this.spec.closeTicks(), 0.0F, 1.0F));
                case GONE -> 0.0F;
            };
        }

        /**
         * Only OPENING or OPEN rifts close. Repeated calls, and calls on closing or gone rifts, do
         * nothing, so the close sound and shake play at most once.
         */
        @Override
        public void close() {
            if (this.phase != Rift.Phase.OPENING && this.phase != Rift.Phase.OPEN) {
                return;
            }
            enter(Rift.Phase.CLOSING);
            class_638 level = class_310.method_1551().field_1687;
            if (level != null) {
                play(level, this.spec.closeSound(), this.position, this.spec.volume(), 0.9F + RANDOM.method_43057() * 0.2F);
            }
            if (this.spec.shake() > 0.0F) {
                // The closing shake is 0.7 of the opening strength and lasts closeTicks.
                CameraShake.shake(this.position, this.spec.height() * 6.0F, this.spec.shake() * 0.7F, this.spec.closeTicks());
            }
        }

        /**
         * Skips the closing phase and its effects; the manager drops the rift on its next tick.
         */
        @Override public void remove() { this.phase = Rift.Phase.GONE; }

        /**
         * The vertical part is dropped before normalising, so the rift stays upright. Null, or a
         * toward whose method_37268 is under 1e-8, clears facing back to camera-facing.
         */
        @Override
        public Rift facing(@Nullable class_243 toward) {
            this.facing = toward == null || toward.method_37268() < 1.0E-8
                    ? null : new class_243(toward.field_1352, 0.0, toward.field_1350).method_1029();
            return this;
        }
    }
}
