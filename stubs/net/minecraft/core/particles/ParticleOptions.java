// Stand-in for the game's ParticleOptions (net.minecraft.core.particles): what a particle spawn is given.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
