// Stand-in for the game's EffectInstance (net.minecraft.client.renderer): only the name CoolCatLib's accessor targets.
package net.minecraft.client.renderer;

public class EffectInstance {
}
