package net.lannetra.coolcatcore.api.attachment;

import net.minecraft.server.level.ServerPlayer;

/**
 * Decides whether one {@link Attachment} value is synced to one player.
 * Combine with {@link #and}/{@link #or}.
 */
@FunctionalInterface
public interface SyncPolicy {

    /** Should {@code owner}'s value of the attachment be synced to {@code player}? */
    boolean shouldSync(Object owner, ServerPlayer player);

    /** Syncs only to the owner itself when it is the player. */
    SyncPolicy SELF = (owner, player) -> owner == player;
    /** Syncs to every player except the owner itself. */
    SyncPolicy TRACKING = (owner, player) -> owner != player;
    /** Syncs to every player. */
    SyncPolicy ALL = (owner, player) -> true;
    /** Never syncs. */
    SyncPolicy NONE = (owner, player) -> false;

    /** Syncs only where both apply. */
    default SyncPolicy and(SyncPolicy other) {
        // Short-circuits: other is not consulted for a player this policy rejects, so NONE.and(p)
        // never calls p.
        return (owner, player) -> shouldSync(owner, player) && other.shouldSync(owner, player);
    }

    /** Syncs where either applies. */
    default SyncPolicy or(SyncPolicy other) {
        // Short-circuits: other is not consulted once this policy accepts, so SELF.or(TRACKING)
        // syncs to every player.
        return (owner, player) -> shouldSync(owner, player) || other.shouldSync(owner, player);
    }
}
