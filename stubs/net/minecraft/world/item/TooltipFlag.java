// Stand-in for the game's TooltipFlag (net.minecraft.world.item): whether tooltips show the advanced lines.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
