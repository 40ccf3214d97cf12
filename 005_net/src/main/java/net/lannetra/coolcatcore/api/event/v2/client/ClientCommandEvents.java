package net.lannetra.coolcatcore.api.event.v2.client;

import com.mojang.brigadier.CommandDispatcher;

import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * Client-side commands: registered on the client's own dispatcher and run without a round trip
 * to the server.
 */
public final class ClientCommandEvents {

    /** Fired when the client commands are (re)built; register client commands here. */
    public static final EventInvoker<Register> REGISTER =
            EventInvoker.create(Register.class, listeners -> (dispatcher, context) -> {
                for (Register listener : listeners) listener.register(dispatcher, context);
            });

    private ClientCommandEvents() {}

    /** Shows {@code message} to the local player as a failed command's error. */
    public static void sendError(Component message) {
        var player = Minecraft.getInstance().player;
        if (player != null) {
            player.displayClientMessage(message.copy().withStyle(ChatFormatting.RED), false);
        }
    }

    /** @see #REGISTER */
    @FunctionalInterface
    public interface Register {
        void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context);
    }
}
