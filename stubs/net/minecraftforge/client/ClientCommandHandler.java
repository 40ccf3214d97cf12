// Stand-in for Forge's ClientCommandHandler (net.minecraftforge.client): the client's own command dispatcher, built
// when the client joins a world; a typed command goes to it first and to the server only when it has no such command.
package net.minecraftforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;

public final class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> commands;

    private ClientCommandHandler() {
    }

    /** Builds the client dispatcher: the mods register their client commands on it. */
    public static void init() {
        commands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands, new CommandBuildContext() {
        }));
    }

    /**
     * Runs {@code command} (without its slash) when its first word is a client command; a failure is shown to the
     * player. {@return false} when the command is left to the server}
     */
    public static boolean runCommand(String command) {
        String root = command.split(" ", 2)[0];
        if (commands == null || commands.getRoot().getChild(root) == null) {
            return false;
        }
        try {
            commands.execute(command, new CommandSourceStack());
        } catch (CommandSyntaxException e) {
            Minecraft.getInstance().player.displayClientMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED), false);
        }
        return true;
    }
}
