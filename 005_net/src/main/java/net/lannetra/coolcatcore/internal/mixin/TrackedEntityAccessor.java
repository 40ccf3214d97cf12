/*
 * Reads, through a Mixin-generated getter, the seenBy set of player connections held by the
 * server's ChunkMap.TrackedEntity.
 */
package net.lannetra.coolcatcore.internal.mixin;

import java.util.Set;

import net.minecraft.server.network.ServerPlayerConnection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public interface TrackedEntityAccessor {
    @Accessor("seenBy")
    Set<ServerPlayerConnection> coolcatlib$getSeenBy();
}
