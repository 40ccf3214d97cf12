/*
 * Exposes TextColor's constructor as a static method, so code can create a color from an int value
 * and a name.
 */
package net.lannetra.coolcatcanvas.internal.mixin;

import net.minecraft.network.chat.TextColor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(TextColor.class)
public interface TextColorAccessor {
    @Invoker("<init>")
    static TextColor coolcatcanvas$create(int value, String name) { throw new AssertionError(); }
}
