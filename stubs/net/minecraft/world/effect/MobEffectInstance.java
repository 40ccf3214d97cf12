// Stand-in for the game's MobEffectInstance (net.minecraft.world.effect): an effect with its duration and strength.
package net.minecraft.world.effect;

public record MobEffectInstance(String effect, int duration, int amplifier) {
}
