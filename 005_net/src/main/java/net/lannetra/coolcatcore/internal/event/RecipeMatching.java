/*
 * Keeps a per-thread linked stack of frames describing who is asking for a recipe match, so allows
 * can pass the block entity and player to RecipeEvents.MATCH listeners. enter pushes a frame with
 * that context. enterUnasked pushes a frame that makes allows skip the event. exit pops back to
 * the outer frame, so each enter needs one matching exit. An interrupt result refuses the recipe.
 */
package net.lannetra.coolcatcore.internal.event;

import net.lannetra.coolcatcore.api.event.v2.common.RecipeEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class RecipeMatching {

    private static final ThreadLocal<Frame> FRAME = new ThreadLocal<>();

    private RecipeMatching() {
    }

    public static void enter(@Nullable BlockEntity blockEntity, @Nullable Player player) {
        // The current frame becomes the new frame's outer, so exit can restore it.
        FRAME.set(new Frame(blockEntity, player, false, FRAME.get()));
    }

    public static void enterUnasked() {
        FRAME.set(new Frame(null, null, true, FRAME.get()));
    }

    public static void exit() {
        var frame = FRAME.get();
        // Calling exit with no frame leaves the stack empty instead of failing.
        FRAME.set(frame == null ? null : frame.outer);
    }

    public static boolean allows(Level level, RecipeHolder<?> recipe) {
        // Non-server levels and the absence of listeners always allow the match.
        if (!(level instanceof ServerLevel server) || !RecipeEvents.MATCH.hasListeners()) {
            return true;
        }
        var frame = FRAME.get();
        if (frame == null) {
            // With no frame, listeners are still asked, with a null block entity and a null
            // player.
            return !RecipeEvents.MATCH.invoker().onMatch(server, recipe, null, null).isInterrupt();
        }
        // An unasked frame allows the match without consulting listeners.
        if (frame.unasked) {
            return true;
        }
        return !RecipeEvents.MATCH.invoker()
                .onMatch(server, recipe, frame.blockEntity, frame.player)
                .isInterrupt();
    }

    private record Frame(@Nullable BlockEntity blockEntity, @Nullable Player player, boolean unasked,
                         @Nullable Frame outer) {

        @Nullable
        @Override
        public BlockEntity blockEntity() {
            return blockEntity;
        }

        @Nullable
        @Override
        public Player player() {
            return player;
        }

        @Nullable
        @Override
        public Frame outer() {
            return outer;
        }
    }
}
