// Replacement for Brigadier, written from the mod's calls: not part of the mod.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds the registered command trees and runs command lines through them. */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Walks the tree word by word: literals match exactly, arguments parse, and nodes
     * the source may not see are skipped. Runs the command of the node the line ends on.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.isEmpty() ? new String[0] : input.split(" ", -1);
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        Command<S> command = null;
        for (int i = 0; i < words.length; i++) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (child.getRequirement().test(source) && child.accept(words[i], arguments)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                String error = (i == 0 ? "Unknown command: " : "Incorrect argument for command: ") + words[i];
                throw new CommandSyntaxException(() -> error);
            }
            children = next.getArguments();
            command = next.getCommand();
        }
        if (command == null) {
            throw new CommandSyntaxException(() -> "Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source, arguments));
    }
}
