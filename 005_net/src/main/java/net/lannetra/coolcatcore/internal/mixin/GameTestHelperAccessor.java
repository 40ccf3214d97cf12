/*
 * Generates a getter for GameTestHelper's private testInfo, so other code can reach the running
 * test's GameTestInfo from a helper.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GameTestHelper.class)
public interface GameTestHelperAccessor {
    @Accessor("testInfo")
    GameTestInfo coolcatlib$testInfo();
}
