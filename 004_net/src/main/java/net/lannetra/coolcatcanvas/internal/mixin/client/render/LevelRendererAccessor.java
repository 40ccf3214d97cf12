/*
 * Accessor interface exposing the cullingFrustum and capturedFrustum fields of class_761 as
 * getters, read by casting an instance to this type.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.render;

import net.minecraft.class_4604;
import net.minecraft.class_761;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_761.class)
public interface LevelRendererAccessor {
    /**
     * Both getters are marked nullable, so check the result before using it.
     */
    @Accessor("cullingFrustum")
    @Nullable class_4604 coolcatcanvas$cullingFrustum();

    @Accessor("capturedFrustum")
    @Nullable class_4604 coolcatcanvas$capturedFrustum();
}
