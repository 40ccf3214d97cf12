package net.lannetra.coolcatcore.internal.config;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lannetra.coolcatcore.api.command.ModCommands;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * The store behind {@link ModCommands}: which mod owns which command names, and the builders that make the
 * commands when the server's or the client's dispatcher is built. A name belongs to the first mod declaring it.
 */
public final class CommandOwners {
    private static final List<Declared> SERVER = new ArrayList<>();
    private static final List<DeclaredClient> CLIENT = new ArrayList<>();
    private static final Map<String, String> OWNERS = new ConcurrentHashMap<>();
    private static final Map<String, String> CLIENT_OWNERS = new ConcurrentHashMap<>();

    private CommandOwners() {}

    private record Declared(String modId, List<String> names, ModCommands.Builder builder) {}

    /** Client names are either given or derived from the mod's server names when the dispatcher is built. */
    private record DeclaredClient(String modId, List<String> names, ModCommands.ClientNames derived, ModCommands.ClientBuilder builder) {
        List<String> resolve() {
            return derived == null ? names : declaredNames(modId).stream().map(derived::apply).toList();
        }
    }

    public static synchronized void declare(String modId, List<String> names, ModCommands.Builder builder) {
        claim(OWNERS, modId, names);
        SERVER.add(new Declared(modId, List.copyOf(names), builder));
    }

    public static synchronized void declareClient(String modId, List<String> names, ModCommands.ClientBuilder builder) {
        claim(CLIENT_OWNERS, modId, names);
        CLIENT.add(new DeclaredClient(modId, List.copyOf(names), null, builder));
    }

    public static synchronized void declareClient(String modId, ModCommands.ClientNames names, ModCommands.ClientBuilder builder) {
        CLIENT.add(new DeclaredClient(modId, List.of(), names, builder));
    }

    private static void claim(Map<String, String> owners, String modId, List<String> names) {
        for (String name : names) {
            String owner = owners.putIfAbsent(name, modId);
            if (owner != null && !owner.equals(modId)) {
                throw new IllegalArgumentException("Command /" + name + " of " + modId + " is already owned by " + owner);
            }
        }
    }

    public static synchronized List<String> declaredNames(String modId) {
        return SERVER.stream().filter(declared -> declared.modId.equals(modId))
                .flatMap(declared -> declared.names.stream()).distinct().toList();
    }

    public static synchronized List<String> declaredClientNames(String modId) {
        return CLIENT.stream().filter(declared -> declared.modId.equals(modId))
                .flatMap(declared -> declared.resolve().stream()).distinct().toList();
    }

    /** Builds every declared server command on the server's dispatcher, once per name. */
    public static synchronized void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context,
                                             Commands.CommandSelection environment) {
        for (Declared declared : SERVER) {
            for (String name : declared.names) {
                LiteralArgumentBuilder<CommandSourceStack> root = LiteralArgumentBuilder.literal(name);
                declared.builder.build(root, context, environment);
                dispatcher.register(root);
            }
        }
    }

    /** Builds every declared client command on the client's dispatcher, once per name. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized void registerClient(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        for (DeclaredClient declared : CLIENT) {
            for (String name : declared.resolve()) {
                String owner = CLIENT_OWNERS.putIfAbsent(name, declared.modId);
                if (owner != null && !owner.equals(declared.modId)) {
                    continue;
                }
                // The client's sources are command sources too: the tree is built for the shared view of them.
                LiteralArgumentBuilder<SharedSuggestionProvider> root = LiteralArgumentBuilder.literal(name);
                declared.builder.build(root, context);
                dispatcher.register((LiteralArgumentBuilder) root);
            }
        }
    }
}
