package net.lannetra.coolcatcore.api.block;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Per-observer block appearance: each observer may be shown a different state than the
 * real one. {@linkplain BlockViews#register Register} a view to use it.
 */
public interface BlockView {

    /**
     * The key of {@code player} for this view, or {@code null} to leave the player's view
     * unchanged.
     */
    @Nullable Object key(ServerPlayer player);

    /**
     * The state shown for {@code key} instead of {@code state}.
     */
    BlockState view(Object key, BlockState state);
}
