/*
 * After every loot-table lookup by key, passes the returned table and the key it was fetched under
 * to LootRolls.remember, pairing that table instance with its id.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.lannetra.coolcatcore.internal.event.LootRolls;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ReloadableServerRegistries.Holder.class)
public abstract class ReloadableServerRegistriesHolderMixin {
    @Inject(method = "getLootTable", at = @At("RETURN"))
    private void coolcatlib$rememberId(ResourceKey<LootTable> id, CallbackInfoReturnable<LootTable> cir) {
        // Runs for every lookup, including repeated lookups of the same key.
        LootRolls.remember(cir.getReturnValue(), id);
    }
}
