// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** An entity argument (EntityArgumentType); here one player, given by name. */
public final class class_2186 implements ArgumentType<String> {
    private static final SimpleCommandExceptionType PLAYER_NOT_FOUND =
            new SimpleCommandExceptionType(class_2561.method_43470("No player was found"));

    private class_2186() {
    }

    public static class_2186 method_9305() {
        return new class_2186();
    }

    /** The online player named by the argument {@code name}. */
    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        String playerName = context.getArgument(name, String.class);
        class_3222 player = context.getSource().method_9211().method_3760().method_14566(playerName);
        if (player == null) {
            throw PLAYER_NOT_FOUND.create();
        }
        return player;
    }

    @Override
    public String parse(String word) throws CommandSyntaxException {
        return StringArgumentType.word().parse(word);
    }
}
