/*
 * Hands out a creative mode tab builder obtained from CommonServices.get(); the class only holds
 * this static method.
 */
package net.lannetra.coolcatcore.api.registry;

import net.lannetra.coolcatcore.internal.platform.CommonServices;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeTabs {
    private CreativeTabs() {
    }

    public static CreativeModeTab.Builder builder() {
        return CommonServices.get().creativeTabBuilder();
    }
}
