// Replacement for Brigadier, written from the mod's calls: not part of the mod.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** An error with a fixed message. */
public class SimpleCommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    public CommandSyntaxException create() {
        return new CommandSyntaxException(message);
    }
}
