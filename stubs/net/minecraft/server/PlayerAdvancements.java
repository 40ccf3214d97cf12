// Stand-in for the game's PlayerAdvancements (net.minecraft.server): the advancements a player earned.
package net.minecraft.server;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AdvancementEvent;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Set<AdvancementHolder> done = new HashSet<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Grants the advancement's criterion; the stand-in's advancements have one each, so the advancement is earned: Forge's
     * earned event. {@return whether it was granted}
     */
    public boolean award(AdvancementHolder advancement, String criterionKey) {
        if (!done.add(advancement)) return false;
        MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, advancement));
        return true;
    }
}
