/*
 * Keeps the client's live rifts in an insertion-ordered map keyed by UUID, alongside a registry of
 * named specs that init seeds with the default one. open and openNamed create an Instance, fire
 * its opening flash, sound and shake, and store it. tick moves each instance through OPENING,
 * OPEN, CLOSING and GONE once per client tick and drops those that reach GONE. render, hooked into
 * VfxManager by init, draws each live rift as one vertical quad whose UV range follows its
 * openness. All state is static and shared, and having no level loaded empties the map.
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
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Implementation of {@link WorldRifts}: keyed rift openings rendered in the world.
 * <p>
 * A rift opens (its flash and opening sound fire on open), holds either until the caller's hold ticks run out or
 * until the caller closes it, collapses, and is gone. Re-opening the same key with a rift already live is a no-op
 * returning the existing one.
 */
public final class RiftManager {

    /**
     * The rift body is alpha-blended through the rift shader, while the flashes and the closing
     * ring use additive materials.
     */
    private static final VfxMaterial MATERIAL = VfxMaterial.alpha(VfxMaterial.GLOW).withSoftness(0.35f).withShader(VfxMaterial.RIFT_SHADER);
    private static final VfxMaterial FLASH = VfxMaterial.additive(VfxMaterial.GLOW);
    private static final VfxMaterial RING = VfxMaterial.additive(VfxMaterial.RING).withSoftness(0.2f);

    /** Enlarges the painted plane beyond the rift's own height. */
    private static final float MARGIN = 1.7f;
    /**
     * Rifts whose centre is more than 160 units from the camera are skipped; comparing squared
     * distances avoids a square root per rift.
     */
    private static final double DRAW_RANGE_SQR = 160.0 * 160.0;

    private static final Map<ResourceLocation, RiftSpec> SPECS = new HashMap<>();
    /**
     * Insertion order means ticking and drawing visit rifts in the order they were opened.
     */
    private static final Map<UUID, Instance> RIFTS = new LinkedHashMap<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private RiftManager() {
    }

    public static void init() {
        // Registers the default spec so openNamed can find it, then hooks render into the VFX
        // pass; without this call nothing is drawn.
        SPECS.put(WorldRifts.DEFAULT, RiftSpec.DEFAULT);
        VfxManager.register(CoolCatCanvas.rl("rifts"), RiftManager::render);
    }

    public static void register(ResourceLocation id, RiftSpec spec) {
        // Replaces any spec already stored under the same id, the default included.
        SPECS.put(id, spec);
    }

    @Nullable
    public static RiftSpec spec(ResourceLocation id) {
        return SPECS.get(id);
    }

    @Nullable
    public static Rift get(UUID id) {
        // Returns null once a rift has been dropped, whether by finishing, by clear or by leaving
        // the level.
        return RIFTS.get(id);
    }

    public static void clear() {
        // Drops every rift at once, with no closing flash, sound or shake.
        RIFTS.clear();
    }

    /**
     * A repeat call with a live id returns the existing rift untouched, so spec, position and hold
     * are not updated. The openTicks argument becomes the hold length in OPEN, where a negative
     * value holds until close; the opening animation length comes from the spec's own openTicks.
     */
    public static Rift open(UUID id, RiftSpec spec, Vec3 position, int openTicks) {
        Instance existing = RIFTS.get(id);
        if (existing != null) return existing;

        Instance rift = new Instance(spec, position, openTicks, RANDOM.m_188501_() * 100f);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level the rift is returned already GONE and never stored, so get cannot find it
        // and tick never advances it.
        if (level == null) {
            rift.phase = Rift.Phase.GONE;
            return rift;
        }
        RIFTS.put(id, rift);

        // Forces full alpha onto the spec colour, so 0x3366FF becomes 0xFF3366FF.
        int color = 0xFF000000 | spec.color();
        // The flash lasts half the spec's opening time but at least 6 ticks: openTicks 20 gives
        // 10, openTicks 8 gives 6.
        WorldVfx.flash(FLASH, position, Curve.of(0.2f, spec.height() * 0.9f, 0f).easing(Easing.EXPO_OUT, Easing.SINE_IN_OUT), color, Math.max(6, spec.openTicks() / 2));
        play(level, spec.openSound(), position, spec.volume(), 0.9f + RANDOM.m_188501_() * 0.2f);
        // Shake only fires for a positive strength and lasts as long as the opening animation.
        if (spec.shake() > 0f) CameraShake.shake(position, spec.height() * 6f, spec.shake(), spec.openTicks());
        return rift;
    }

    public static void openNamed(UUID id, ResourceLocation specId, Vec3 position, int openTicks) {
        RiftSpec spec = SPECS.get(specId);
        // Unknown spec ids are logged at debug level and ignored, so nothing is opened.
        if (spec == null) {
            CoolCatCanvas.LOGGER.debug("Asked to open unknown rift {}", specId);
            return;
        }
        open(id, spec, position, openTicks);
    }

    public static void close(UUID id) {
        // Closing an unknown id does nothing; a known rift starts collapsing and stays in the map
        // until its CLOSING phase ends on a later tick.
        Instance rift = RIFTS.get(id);
        if (rift != null) rift.close();
    }

    private static void play(ClientLevel level, @Nullable SoundEvent sound, Vec3 at, float volume, float pitch) {
        if (sound != null) level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.AMBIENT, volume, pitch, false);
    }

    public static void tick(Minecraft minecraft) {
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // Losing the level drops all rifts silently, without their closing effects.
            RIFTS.clear();
            return;
        }
        // When m_91104_ is true, or there is nothing to advance, no rift ages this tick.
        if (minecraft.m_91104_() || RIFTS.isEmpty()) return;

        // Each rift advances one tick and is removed in the same pass once it is GONE, whether it
        // finished collapsing or had remove called; removing through the values view also removes
        // the map entry.
        RIFTS.values().removeIf(rift -> {
            rift.tick(level);
            return rift.phase == Rift.Phase.GONE;
        });
    }

    /**
     * Builds one vertical square per rift, centred on its position, whose width axis is
     * perpendicular to either the fixed facing or the horizontal direction to the camera, so an
     * unfaced rift turns about the vertical axis to follow the viewer.
     */
    private static void render(VfxFrame frame) {
        if (RIFTS.isEmpty()) return;

        Vec3 camera = frame.cameraPosition();
        VfxDraw draw = frame.draw(MATERIAL);
        for (Instance rift : RIFTS.values()) {
            Vec3 at = rift.position;
            if (at.m_82557_(camera) > DRAW_RANGE_SQR) continue;
            float open = rift.openness(frame.partialTick());
            // Openness at or below 0.004 draws nothing; this covers GONE and the first moment of
            // opening.
            if (open <= 0.004f) continue;

            RiftSpec spec = rift.spec;
            double fx;
            double fz;
            if (rift.facing != null) {
                fx = rift.facing.f_82479_;
                fz = rift.facing.f_82481_;
            } else {
                fx = camera.f_82479_ - at.f_82479_;
                fz = camera.f_82481_ - at.f_82481_;
            }
            double flat = Math.sqrt(fx * fx + fz * fz);

            // (rx, rz) is (fx, fz) turned a quarter turn and normalised: facing (0, 1) gives (-1,
            // 0). When the camera is almost straight above or below, flat is near zero, so the x
            // axis is used instead of dividing by it.
            double rx = flat < 0.0001 ? 1.0 : -fz / flat;
            double rz = flat < 0.0001 ? 0.0 : fx / flat;
            // The plane is square, height times MARGIN on each side, so a rift of height 2 paints
            // a 3.4 by 3.4 square with half = 1.7.
            float half = spec.height() * 0.5f * MARGIN;
            Vec3 a = new Vec3(at.f_82479_ - rx * half, at.f_82480_ + half, at.f_82481_ - rz * half);
            Vec3 b = new Vec3(at.f_82479_ - rx * half, at.f_82480_ - half, at.f_82481_ - rz * half);
            Vec3 c = new Vec3(at.f_82479_ + rx * half, at.f_82480_ - half, at.f_82481_ + rz * half);
            Vec3 d = new Vec3(at.f_82479_ + rx * half, at.f_82480_ + half, at.f_82481_ + rz * half);

            // Scale the UVs by the rift's aspect ratio; `openness` narrows the shape across the slit and
            // shortens it along the slit while it is not fully open.
            float aspect = spec.width() / spec.height();
            // A larger UV range makes the shape smaller on the square. With width 1 and height 2
            // (aspect 0.5), at full openness across = 1.7 / 0.5 = 3.4 and along = 1.7; at open
            // 0.2, across = 17 and along = 1.7 / 0.5 = 3.4. The 0.02 floor keeps across finite as
            // open nears zero.
            float across = MARGIN / (aspect * Math.max(open, 0.02f));
            float along = MARGIN / Mth.m_14036_(open * 2.5f, 0.05f, 1f);

            // Alpha rises six times as fast as openness, so the rift fades only at the very start
            // of opening and the very end of closing; open 0.1 gives round(255 × 0.6) = 153.
            int alpha = Math.round(255f * Mth.m_14036_(open * 6f, 0f, 1f));
            // The UV range is symmetric about zero across both axes of the quad.
            draw.quad(a, b, c, d, -across, -along, across, along, VfxManager.argb(alpha, spec.color()));
        }
    }

    /**
     * Per-rift state machine; its phase changes only through tick, close and remove, and phaseAge
     * is the clock each phase's animation reads.
     */
    private static final class Instance implements Rift {

        final RiftSpec spec;
        final Vec3 position;
        /**
         * Ticks spent in OPEN before the rift closes itself; a negative value holds until close is
         * called.
         */
        final int holdTicks;
        final float seed;

        /**
         * Null means the rift turns toward the camera; otherwise a unit horizontal vector set
         * through facing.
         */
        @Nullable
        Vec3 facing;
        Phase phase = Phase.OPENING;
        /** Total ticks alive, drives the pulse while open. */
        int age;
        /** Ticks into the current phase, the animation clock. */
        int phaseAge;

        Instance(RiftSpec spec, Vec3 position, int holdTicks, float seed) {
            this.spec = spec;
            this.position = position;
            this.holdTicks = holdTicks;
            this.seed = seed;
        }

        void tick(ClientLevel level) {
            // Both counters advance before the switch, so on the first tick after enter the new
            // phase sees phaseAge 1.
            age++;
            phaseAge++;
            switch (phase) {
                case OPENING -> {
                    // enter resets phaseAge, so OPEN counts its ambient interval and hold time
                    // from zero.
                    if (phaseAge >= spec.openTicks()) enter(Phase.OPEN);
                }
                case OPEN -> {
                    // With ambientTicks 40 the ambient sound plays at phaseAge 1, 41, 81 and so
                    // on, quieter than the opening sound.
                    if (phaseAge % spec.ambientTicks() == 1)
                        play(level, spec.ambientSound(), position, spec.volume() * 0.6f, 0.8f + RANDOM.m_188501_() * 0.4f);
                    motes();
                    // Reaching the hold length calls close, which also plays the close sound and
                    // shake.
                    if (holdTicks >= 0 && phaseAge >= holdTicks) close();
                }
                case CLOSING -> {
                    // When the collapse ends a ring and a short flash fire, and the phase is set
                    // to GONE directly, so the manager drops the rift in that same tick pass.
                    if (phaseAge >= spec.closeTicks()) {
                        int color = 0xFF000000 | spec.color();
                        WorldVfx.flash(RING, position, Curve.of(0.1f, spec.height() * 0.8f).easing(Easing.EXPO_OUT), color, 10);
                        WorldVfx.flash(FLASH, position, Curve.of(spec.height() * 0.5f, 0f), color, 6);
                        phase = Phase.GONE;
                    }
                }
                case GONE -> {}
            }
        }

        private void motes() {
            // A spec with no particle type spawns no motes.
            if (spec.particles() == null) return;
            float rate = spec.particleRate();
            int count = Mth.m_14143_(rate) + (RANDOM.m_188501_() < rate - Mth.m_14143_(rate) ? 1 : 0);
            for (int i = 0; i < count; i++) {
                double angle = RANDOM.m_188500_() * Math.PI * 2;
                // Motes start around the rift at a horizontal distance scaled by its height, and
                // their velocity is taken from the offset back to the rift's centre scaled by
                // pull.
                double reach = spec.height() * (0.45 + RANDOM.m_188500_() * 0.35);
                double x = position.f_82479_ + Math.cos(angle) * reach;
                double y = position.f_82480_ + (RANDOM.m_188500_() - 0.5) * spec.height();
                double z = position.f_82481_ + Math.sin(angle) * reach;
                double pull = 0.05 + RANDOM.m_188500_() * 0.04;
                Vec3 inward = position.m_82492_(x, y, z).m_82541_().m_82490_(pull);
                WorldParticles.spawn(spec.particles(), x, y, z, inward.f_82479_, inward.f_82480_, inward.f_82481_);
            }
        }

        private void enter(Phase next) {
            phase = next;
            phaseAge = 0;
        }

        @Override
        public RiftSpec spec() {
            return spec;
        }

        @Override
        public Vec3 position() {
            return position;
        }

        @Override
        public Phase phase() {
            return phase;
        }

        @Override
        public float openness(float partialTick) {
            // Adding partialTick to phaseAge smooths the animation between ticks.
            float phaseTime = phaseAge + partialTick;
            return switch (phase) {
                // Overshoots past fully open and settles back.
                case OPENING -> Easing.BACK_OUT.apply(Mth.m_14036_(phaseTime / spec.openTicks(), 0f, 1f));
                // A slow pulse while the rift is held open.
                case OPEN -> 1f + 0.04f * Mth.m_14031_((age + partialTick) * 0.11f);
                // Closing runs on its own phaseAge, so the collapse starts from 1 whatever the
                // pulse was, reaching 0 after closeTicks.
                case CLOSING -> 1f - Easing.CUBIC_IN.apply(Mth.m_14036_(phaseTime / spec.closeTicks(), 0f, 1f));
                case GONE -> 0f;
            };
        }

        @Override
        public void close() {
            // Only OPENING or OPEN rifts can start closing, so repeated close calls play no second
            // sound or shake.
            if (phase != Phase.OPENING && phase != Phase.OPEN) return;
            enter(Phase.CLOSING);
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level != null) play(level, spec.closeSound(), position, spec.volume(), 0.9f + RANDOM.m_188501_() * 0.2f);
            if (spec.shake() > 0f) CameraShake.shake(position, spec.height() * 6f, spec.shake() * 0.7f, spec.closeTicks());
        }

        @Override
        public void remove() {
            // Skips the collapse and its effects; the manager drops the rift on its next tick
            // pass.
            phase = Phase.GONE;
        }

        @Override
        public Rift facing(@Nullable Vec3 toward) {
            // A null vector, or one whose m_165925_ is below 1e-8, reverts to camera-facing.
            if (toward == null || toward.m_165925_() < 1.0E-8) {
                facing = null;
            } else {
                // The y component is dropped so the rift always stays upright.
                facing = new Vec3(toward.f_82479_, 0.0, toward.f_82481_).m_82541_();
            }
            return this;
        }
    }
}
