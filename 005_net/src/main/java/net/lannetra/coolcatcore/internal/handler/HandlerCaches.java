package net.lannetra.coolcatcore.internal.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.lannetra.coolcatcore.api.handler.BlockHandlerCache;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * The block handler caches of each level by position, so they can be invalidated together.
 */
public final class HandlerCaches {
    private static final Map<Level, Map<BlockPos, List<BlockHandlerCache<?>>>> CACHES = new WeakHashMap<>();

    private HandlerCaches() {
    }

    public static synchronized void register(Level level, BlockPos pos, BlockHandlerCache<?> cache) {
        CACHES.computeIfAbsent(level, key -> new HashMap<>()).computeIfAbsent(pos, key -> new ArrayList<>()).add(cache);
    }

    /** Invalidates, and forgets, every cache at {@code pos}; each registers again when it resolves. */
    public static void invalidate(Level level, BlockPos pos) {
        List<BlockHandlerCache<?>> caches;
        synchronized (HandlerCaches.class) {
            var byPos = CACHES.get(level);
            caches = byPos == null ? null : byPos.remove(pos);
        }
        if (caches != null) {
            caches.forEach(BlockHandlerCache::invalidate);
        }
    }
}
