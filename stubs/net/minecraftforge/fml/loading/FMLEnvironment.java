// Stand-in for Forge's FMLEnvironment (net.minecraftforge.fml.loading): the side and whether this is a production run.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;

    private FMLEnvironment() {
    }
}
