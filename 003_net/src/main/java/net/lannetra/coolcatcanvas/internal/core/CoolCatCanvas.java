package net.lannetra.coolcatcanvas.internal.core;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared constants of this library.
 */
public class CoolCatCanvas {

    /** The mod id of this library. */
    public static final String MOD_ID = "coolcatcanvas";
    /** The human readable name of this library. */
    public static final String MOD_NAME = "CoolCatLib";
    /** Shared logger. */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

    /**
     * Creates a {@link ResourceLocation} under the {@code coolcatcanvas} namespace.
     *
     * @param path the resource path; lowercase is enforced
     * @return the resource location
     */
    public static ResourceLocation rl(final String path) {
        // Lowercased with Locale.ROOT so the id does not depend on the default locale, and a
        // mixed-case path maps to one id: "Foo/Bar" becomes "foo/bar".
        return new ResourceLocation(MOD_ID, path.toLowerCase(Locale.ROOT));
    }

}
