/*
 * Gives vanilla's test lookup by name a fallback to this library's manual-only tests.
 */
package net.lannetra.coolcatcore.internal.mixin;

import java.util.Optional;

import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.gametest.framework.TestFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameTestRegistry.class)
public abstract class GameTestRegistryMixin {

    @Inject(method = "findTestFunction", at = @At("RETURN"), cancellable = true)
    private static void coolcatlib$findManualOnly(String batchAndName, CallbackInfoReturnable<Optional<TestFunction>> cir) {
        // The library registry is asked only when vanilla found nothing, so a vanilla test with
        // the same name always wins; if neither finds it, the empty result stays.
        if (cir.getReturnValue().isEmpty()) {
            Optional<TestFunction> manualOnlyTest = net.lannetra.coolcatcore.internal.gametest.GameTestRegistry.findManualOnly(batchAndName);
            if (manualOnlyTest.isPresent()) {
                cir.setReturnValue(manualOnlyTest);
            }
        }
    }
}
