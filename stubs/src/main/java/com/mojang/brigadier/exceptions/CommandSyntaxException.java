// Stand-in for Brigadier's CommandSyntaxException: not the real Brigadier. Carries the message shown to the source.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
