// Stand-in for the game's TestCommand (net.minecraft.gametest.framework): {@code /test run <name>} runs one game test
// beside the origin of the overworld and reports how it ended.
package net.minecraft.gametest.framework;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class TestCommand {
    private static int nextX;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, ServerLevel level) {
        // Only test run is registered here; the game's test command has more subcommands.
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("test")
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("run")
                        .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("testName", StringArgumentType.greedyString())
                                .executes(context -> run(context.getSource(), level, StringArgumentType.getString(context, "testName"))))));
    }

    private static int run(CommandSourceStack source, ServerLevel level, String name) {
        Optional<TestFunction> test = GameTestRegistry.findTestFunction(name);
        if (test.isEmpty()) {
            source.sendFailure(Component.literal("No test named " + name));
            return 0;
        }
        GameTestInfo info = new GameTestInfo(test.get(), test.get().rotation(), level, new BlockPos(nextX, 100, 0));
        nextX += 64;
        GameTestTicker.SINGLETON.add(info, () -> {
            if (info.hasSucceeded()) {
                source.sendSuccess(() -> Component.literal(info.getTestName() + " passed"), false);
            } else {
                source.sendFailure(Component.literal(info.getTestName() + " failed: " + info.getError().getMessage()));
            }
        });
        return 1;
    }
}
