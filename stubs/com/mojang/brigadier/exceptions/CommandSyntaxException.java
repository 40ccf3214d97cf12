// Stand-in for Brigadier's CommandSyntaxException (com.mojang.brigadier.exceptions): only what CoolCatLib calls.
package com.mojang.brigadier.exceptions;

/** A command line that could not be parsed or run. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
