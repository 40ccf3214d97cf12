package net.lannetra.coolcatcore.api.network;

import net.lannetra.coolcatcore.api.platform.Env;
import net.minecraft.world.entity.player.Player;

/**
 * Context for processing network packets.
 */
public interface PacketContext {

    /**
     * {@return the player associated with this packet}
     */
    Player getPlayer();

    /**
     * Queue a task that will run on main thread.
     */
    void queue(Runnable runnable);

    /**
     * {@return the environment this packet context is valid in}
     */
    Env getEnvironment();

}
