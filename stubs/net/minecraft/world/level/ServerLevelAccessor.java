// Stand-in for the game's ServerLevelAccessor (net.minecraft.world.level): a server-side view of a level.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor {
    ServerLevel getLevel();
}
