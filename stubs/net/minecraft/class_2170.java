// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.function.Predicate;

/** Builds command trees (CommandManager). */
public final class class_2170 {
    /** The game-master permission level. */
    public static final int field_31839 = 2;

    private class_2170() {
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** The check that a source has at least {@code level}. */
    public static Predicate<class_2168> method_71774(int level) {
        return source -> source.method_9259(level);
    }
}
