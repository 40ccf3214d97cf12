/*
 * Calls RenderType's create factory from outside it, building a named render type from a
 * RenderSetup.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.render;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderType.class)
public interface RenderTypeInvoker {

    @Invoker("create")
    static RenderType coolcatcanvas$create(String name, RenderSetup state) {
        // Mixin supplies the real call; this throw means the invoker was not applied.
        throw new AssertionError();
    }
    
}
