/*
 * Lets sync code read a boss event's style and owning entity; BossBarNetwork casts ServerBossEvent
 * to this type to read both.
 */
package net.lannetra.coolcatcanvas.internal.bossbar;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Style data added onto a {@code ServerBossEvent}.
 */
public interface StyledBossEvent {
    @Nullable ResourceLocation coolcatlib$style();
    int coolcatlib$entityId();
    void coolcatlib$setStyle(@Nullable ResourceLocation style, int entityId);
}
