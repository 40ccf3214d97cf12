/*
 * Plays a fired armature effect on the client as either a sound at the context position or a
 * particle at the event's locator. Effects run only once the context's stack, level and effect id
 * checks pass.
 */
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

/** Client dispatcher for a fired effect — routes by kind to particle / sound. */
public final class ArmatureEffects {
	private ArmatureEffects() {}

	public static void play(ArmatureEvent event, @Nullable ArmatureFrame frame) {
		ArmatureContext ctx = event.context();
		// Effects only play for contexts without an item stack.
		if (!ctx.stack().m_41619_()) return;

		Level level = ctx.level();
		ResourceLocation id = ResourceLocation.m_135820_(event.effect());
		// Bails out when there is no level or the effect string yields no id, so neither branch
		// needs its own null checks.
		if (level == null || id == null) return;

		switch (event.kind()) {
			case SOUND -> {
				Vec3 at = ctx.position();
				Entity entity = ctx.entity();
				// An Enemy plays as hostile, any other entity as neutral, and a context with no
				// entity as blocks.
				SoundSource source = entity instanceof Enemy ? SoundSource.HOSTILE
						: entity != null ? SoundSource.NEUTRAL : SoundSource.BLOCKS;
				level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvent.m_262824_(id), source, 1f, 1f, false);
			}
			case PARTICLE -> {
				Vec3 at = ctx.position();
				// The locator is used only with both a locator and a frame; otherwise, or when the
				// frame returns null, the context position stays.
				if (event.locator() != null && frame != null) {
					Vector3f world = frame.worldPosition(event.locator());
					if (world != null) at = new Vec3(world.x, world.y, world.z);
				}
				// A VFX effect under the id wins. Only if play returns false is the id looked up
				// as a particle type, and non-simple types are skipped.
				if (VfxEffects.play(id, VfxParams.at(at))) return;
				ParticleType<?> type = BuiltInRegistries.f_257034_.m_7745_(id);
				if (type instanceof SimpleParticleType simple)
					level.m_7106_(simple, at.f_82479_, at.f_82480_, at.f_82481_, 0.0, 0.0, 0.0);
			}
			default -> { }
		}
	}
}
