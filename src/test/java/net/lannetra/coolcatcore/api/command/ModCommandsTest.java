package net.lannetra.coolcatcore.api.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.example.ExampleHost;
import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.Test;

class ModCommandsTest {
    @Test
    void declaredCommandsRunWhenTyped() {
        ExampleHost host = ExampleHost.start(null);
        List<String> ran = new ArrayList<>();
        ModCommands.register("coolcatcore_test", List.of("cct_say", "cct_shout"), (root, context, environment) -> root
                .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("text", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            ran.add("server " + StringArgumentType.getString(ctx, "text"));
                            return 1;
                        })));
        // Commands are built with the server's data.
        host.server.reloadResources();

        host.chat("/cct_say hello there");
        host.chat("/cct_shout again");
        host.chat("/cct_say");
        assertEquals(List.of("server hello there", "server again"), ran);
        assertEquals(List.of("cct_say", "cct_shout"), ModCommands.names("coolcatcore_test"));

        // A name belongs to the mod that declared it first.
        assertThrows(IllegalArgumentException.class, () -> ModCommands.register("other_mod", "cct_say", (root, context, environment) -> {}));
    }
}
