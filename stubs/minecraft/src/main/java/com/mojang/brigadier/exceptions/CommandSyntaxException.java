// Stand-in for Brigadier's CommandSyntaxException: a command line or argument that fails.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
