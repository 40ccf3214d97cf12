/*
 * Brackets each raw loot roll. At the start, the output consumer is replaced by the one
 * LootRolls.begin returns. At return, LootRolls.end is called with the same table and context, so
 * every item of the roll passes through LootRolls before it reaches the caller's output.
 */
package net.lannetra.coolcatcore.internal.mixin;

import java.util.function.Consumer;

import net.lannetra.coolcatcore.internal.event.LootRolls;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Collects a roll's loot for {@code LootEvents.MODIFY}, which sees it before it reaches the roll's output. */
@Mixin(LootTable.class)
public abstract class LootTableMixin {
    /**
     * With argsOnly at HEAD, the output parameter is swapped before the method body runs, so the
     * whole roll writes into the consumer from LootRolls.
     */
    @ModifyVariable(method = "getRandomItemsRaw(Lnet/minecraft/world/level/storage/loot/LootContext;Ljava/util/function/Consumer;)V",
            at = @At("HEAD"), argsOnly = true)
    private Consumer<ItemStack> coolcatlib$begin(Consumer<ItemStack> output, LootContext context,
            Consumer<ItemStack> original) {
        return LootRolls.begin((LootTable) (Object) this, context, output);
    }

    @Inject(method = "getRandomItemsRaw(Lnet/minecraft/world/level/storage/loot/LootContext;Ljava/util/function/Consumer;)V",
            at = @At("RETURN"))
    private void coolcatlib$end(LootContext context, Consumer<ItemStack> output, CallbackInfo ci) {
        // Uses the same table and context that were passed to begin, so LootRolls can match this
        // end to that roll.
        LootRolls.end((LootTable) (Object) this, context);
    }
}
