/*
 * Holds the mod's shared identifiers and logger, plus a helper that builds resource locations in
 * the mod's namespace.
 */
package net.lannetra.coolcatcanvas.internal.core;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoolCatCanvas {
    public static final String MOD_ID = "coolcatcanvas";
    public static final String MOD_NAME = "CoolCatLib";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

    public static ResourceLocation rl(String location) {
        // Lowercases with the root locale, so "Intro" becomes "intro" whatever the default locale
        // is.
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, location.toLowerCase(Locale.ROOT));
    }
}
