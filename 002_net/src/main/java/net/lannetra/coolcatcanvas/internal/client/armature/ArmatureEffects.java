package net.lannetra.coolcatcanvas.internal.client.armature;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureContext;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureEvent;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxEffects;
import net.lannetra.coolcatcanvas.api.vfx.VfxParams;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Plays the effects an {@link ArmatureEvent} fires.
 *
 * <p>It acts only on events whose context stack is empty. A particle goes to the event's locator when
 * the frame resolves it, otherwise to the context position; a registered VFX effect under the id wins
 * over a simple vanilla particle type. A sound plays at the context position.
 */
public final class ArmatureEffects {

    private ArmatureEffects() {
    }

    /**
     * Plays {@code event}. {@code frame} places a particle under a locator and may be null otherwise.
     */
    public static void play(ArmatureEvent event, @Nullable ArmatureFrame frame) {
        ArmatureContext context = event.context();
        // Events with anything on the context stack are ignored entirely.
        if (!context.stack().isEmpty()) return;
        Level level = context.level();
        // A malformed effect string gives a null id, so the event is quietly skipped.
        ResourceLocation id = ResourceLocation.tryParse(event.effect());
        if (level == null || id == null) return;

        switch (event.kind()) {
            case SOUND -> {
                Vec3 at = context.position();
                Entity entity = context.entity();
                // An Enemy plays in HOSTILE, any other entity in NEUTRAL, and no entity in BLOCKS.
                SoundSource source = entity instanceof Enemy ? SoundSource.HOSTILE
                        : entity != null ? SoundSource.NEUTRAL : SoundSource.BLOCKS;
                // The sound is played only on this client, and the final false means it is not
                // delayed by distance. The event is built straight from the id, with no registry
                // lookup.
                level.playLocalSound(at.x, at.y, at.z,
                        SoundEvent.createVariableRangeEvent(id), source, 1.0F, 1.0F, false);
            }
            case PARTICLE -> {
                // Prefer the locator's world position when the frame resolves it.
                Vec3 at = context.position();
                if (event.locator() != null && frame != null) {
                    Vector3f point = frame.worldPosition(event.locator());
                    if (point != null) at = new Vec3(point.x, point.y, point.z);
                }
                // A registered VFX effect under this id takes precedence.
                if (VfxEffects.play(id, VfxParams.at(at))) return;
                // Otherwise fall back to a simple vanilla particle type.
                ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.get(id);
                // Only simple types can be spawned without extra options, so any other particle
                // type under this id spawns nothing.
                if (type instanceof SimpleParticleType simple) {
                    level.addParticle(simple, at.x, at.y, at.z, 0.0, 0.0, 0.0);
                }
            }
            // Event kinds other than sound and particle do nothing here.
            default -> {
            }
        }
    }
}
