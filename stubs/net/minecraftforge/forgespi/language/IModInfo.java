// Stand-in for Forge's IModInfo (net.minecraftforge.forgespi.language): a mod's metadata.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();
}
