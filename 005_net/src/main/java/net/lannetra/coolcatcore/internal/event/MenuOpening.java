/*
 * Lets callers ask whether an object is opening a menu and whether it refuses a given, possibly
 * null, menu provider.
 */
package net.lannetra.coolcatcore.internal.event;

import net.minecraft.world.MenuProvider;

import org.jetbrains.annotations.Nullable;

public interface MenuOpening {

    boolean coolcatlib$isOpeningMenu();

    boolean coolcatlib$refusesMenu(@Nullable MenuProvider menu);
}
