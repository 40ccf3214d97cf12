/*
 * Registers one server command under two names and one client command with suffixed names for the
 * same mod id, then rebuilds both command trees. It types commands in chat and checks which
 * executors ran and in what order. It also checks the names recorded for the mod, and that another
 * mod cannot claim a name already taken.
 */
package net.lannetra.coolcatcore.api.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.example.ExampleHost;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraftforge.client.ClientCommandHandler;

import org.junit.jupiter.api.Test;

class ModCommandsTest {
    @Test
    void declaredCommandsRunWhenTyped() {
        ExampleHost host = ExampleHost.start(null);
        List<String> ran = new ArrayList<>();
        // Both names get the same builder, so either runs the greedy text executor.
        ModCommands.register("coolcatcore_test", List.of("cct_say", "cct_shout"), (root, context, environment) -> root
                .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("text", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            ran.add("server " + StringArgumentType.getString(ctx, "text"));
                            return 1;
                        })));
        // With SUFFIXED, each of the mod's names is given with _client added, such as
        // cct_shout_client.
        ModCommands.registerClient("coolcatcore_test", ModCommands.ClientNames.SUFFIXED, (root, context) -> root
                .then(RequiredArgumentBuilder.<SharedSuggestionProvider, String>argument("text", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            ran.add("client " + StringArgumentType.getString(ctx, "text"));
                            return 1;
                        })));
        // Commands are built with the server's data and at the client's login.
        host.server.reloadResources();
        ClientCommandHandler.init();

        host.chat("/cct_say hello there");
        host.chat("/cct_shout_client hi");
        // Without its required text argument the command reaches no executor, so nothing is added.
        host.chat("/cct_say");
        assertEquals(List.of("server hello there", "client hi"), ran);
        // Names are returned in the order they were declared.
        assertEquals(List.of("cct_say", "cct_shout"), ModCommands.names("coolcatcore_test"));
        assertEquals(List.of("cct_say_client", "cct_shout_client"), ModCommands.clientNames("coolcatcore_test"));

        // A name belongs to the mod that declared it first.
        assertThrows(IllegalArgumentException.class, () -> ModCommands.register("other_mod", "cct_say", (root, context, environment) -> {}));
    }
}
