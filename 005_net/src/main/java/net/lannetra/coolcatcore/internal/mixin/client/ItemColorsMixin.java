/*
 * Passes the ItemColors table built by createDefault to ItemColorHooks.onCreated once construction
 * has finished.
 */
package net.lannetra.coolcatcore.internal.mixin.client;

import net.lannetra.coolcatcore.internal.client.ItemColorHooks;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemColors.class)
public abstract class ItemColorsMixin {
    @Inject(
        method = "createDefault",
        at = @At("RETURN")
    )
    private static void coolcatcore$registerColors(BlockColors blockColors, CallbackInfoReturnable<ItemColors> cir) {
        // The injection sits at RETURN, so the finished instance is available from getReturnValue.
        ItemColorHooks.onCreated(cir.getReturnValue());
    }
}
