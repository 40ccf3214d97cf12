/*
 * Holds static forge-side collections of server reload listeners and configuration payload
 * providers, both built for concurrent access.
 */
package net.lannetra.coolcatcore.internal.platform.forge;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/**
 * Putting an existing id again replaces its listener but keeps its first position, and iterating
 * the synchronized map still needs a block synchronized on it. The copy-on-write list iterates
 * over a snapshot.
 */
public final class ForgeRegistrations {
    /** Server reload listeners, in registration order. */
    public static final Map<ResourceLocation, PreparableReloadListener> SERVER_RELOAD_LISTENERS = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Providers of configuration-phase payloads. */
    public static final List<Supplier<List<CustomPacketPayload>>> CONFIGURATION_PAYLOADS = new CopyOnWriteArrayList<>();

    /**
     * The private constructor keeps this a static holder.
     */
    private ForgeRegistrations() {
    }
}
