// Replacement for Brigadier, written from the mod's calls: not part of the mod.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one word of a command line into a value. */
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;

    /** Brigadier's characters of an unquoted word. */
    static boolean isUnquoted(String word) {
        return word.matches("[0-9A-Za-z_.+-]+");
    }
}
