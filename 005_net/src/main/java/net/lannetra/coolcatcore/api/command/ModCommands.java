package net.lannetra.coolcatcore.api.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.lannetra.coolcatcore.internal.config.CommandOwners;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

/** Declares mod-contributed commands. */
public final class ModCommands {
    /**
     * Static entry points only; this class is never instantiated.
     */
    private ModCommands() {}

    /**
     * Declare commands owned by {@code modId}.
     *
     * @param names command names; several aliases are supported
     * @see CommandOwners
     */
    public static void register(String modId, List<String> names, Builder builder) {
        CommandOwners.declare(modId, names, builder);
    }

    /**
     * Wraps the name with List.of, so a null name throws NullPointerException before anything is
     * declared.
     */
    public static void register(String modId, String name, Builder builder) {
        register(modId, List.of(name), builder);
    }

    /** Declare client commands owned by {@code modId}. */
    public static void registerClient(String modId, List<String> names, ClientBuilder builder) {
        CommandOwners.declareClient(modId, names, builder);
    }

    /** Convenience for a client command with a single name. */
    public static void registerClient(String modId, String name, ClientBuilder builder) {
        registerClient(modId, List.of(name), builder);
    }

    /**
     * Declare a client command whose names are derived from the server command names.
     *
     * @param names how client names derive from server names; SUFFIXED maps {@code foo} to {@code foo_client}
     * @see CommandOwners
     */
    public static void registerClient(
            String modId,
            ClientNames names,
            ClientBuilder builder) {
        CommandOwners.declareClient(modId, names, builder);
    }

    public enum ClientNames {
        MERGED,
        SUFFIXED;

        public String apply(String serverName) {
            // MERGED returns the server name unchanged, so client and server share it. SUFFIXED
            // turns "foo" into "foo_client".
            return this == MERGED ? serverName : serverName + "_client";
        }
    }

    @FunctionalInterface
    public interface Builder {
        void build(
                LiteralArgumentBuilder<CommandSourceStack> argument,
                CommandBuildContext buildContext,
                Commands.CommandSelection environment);
    }

    @FunctionalInterface
    public interface ClientBuilder {
        /**
         * Unlike Builder, this gets no command selection and builds against a
         * SharedSuggestionProvider source.
         */
        void build(
                LiteralArgumentBuilder<SharedSuggestionProvider> argument,
                CommandBuildContext buildContext);
    }

    /** Names declared by {@code modId}. */
    public static List<String> names(String modId) { return CommandOwners.declaredNames(modId); }
    /**
     * Client counterpart of names, read from the client declarations.
     */
    public static List<String> clientNames(String modId) { return CommandOwners.declaredClientNames(modId); }
}
