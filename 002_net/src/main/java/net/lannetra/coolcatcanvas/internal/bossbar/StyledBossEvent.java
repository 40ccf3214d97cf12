package net.lannetra.coolcatcanvas.internal.bossbar;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Style data added onto a {@code ServerBossEvent}.
 */
public interface StyledBossEvent {
    @Nullable Identifier coolcatlib$style();
    int coolcatlib$entityId();
    void coolcatlib$setStyle(@Nullable Identifier style, int entity);
}
