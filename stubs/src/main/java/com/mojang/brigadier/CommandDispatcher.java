// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.TextComponent;
import standin.CommandNode;
import standin.CommandReader;
import standin.Host;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null);

    /** Host-side: an empty dispatcher (the command registration events hand one to the mod). */
    public CommandDispatcher() {
    }

    /** Adds the command tree under the root; a command of the same name is merged into it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> p0) {
        LiteralCommandNode<S> node = p0.build();
        root.addChild(node);
        return node;
    }

    /** Host-side: whether the line (with or without '/') starts with a command the source may use. */
    public boolean knows(String line, S source) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        int space = input.indexOf(' ');
        String name = space < 0 ? input : input.substring(0, space);
        for (CommandNode<S> child : root.getChildren()) {
            if (child.isLiteral() && child.getName().equals(name) && child.getRequirement().test(source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Host-side: parses a typed line (with or without '/') through the literal and argument nodes
     * the source may use, and runs the command it reaches. Returns the command's result; a parse
     * error or a CommandSyntaxException is reported to the source as a failure, and gives 0.
     */
    public int execute(String line, S source) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        Parse<S> parse = walk(root, input, 0, new LinkedHashMap<>(), source);
        if (parse.command() == null) {
            fail(source, parse.error());
            return 0;
        }
        try {
            return parse.command().run(new CommandContext<>(source, parse.arguments()));
        } catch (CommandSyntaxException e) {
            fail(source, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            fail(source, "An unexpected error occurred trying to execute that command: " + e);
        }
        return 0;
    }

    /**
     * Host-side: what the client offers for the next word after the typed words (tab at the end
     * of the line): the literals that may follow, an argument's own suggestions, or the argument's
     * name in brackets when it has none. Empty when the words lead to no command.
     */
    public List<String> suggest(String line, S source) throws CommandSyntaxException {
        String input = line.startsWith("/") ? line.substring(1) : line;
        CommandNode<S> node = root;
        Map<String, Object> arguments = new LinkedHashMap<>();
        int cursor = 0;
        while (cursor < input.length()) {
            int start = node == root ? cursor : cursor + 1;
            CommandNode<S> next = null;
            for (boolean literals : new boolean[] {true, false}) {
                for (CommandNode<S> child : node.getChildren()) {
                    if (next != null || child.isLiteral() != literals || !child.getRequirement().test(source)) {
                        continue;
                    }
                    CommandReader reader = new CommandReader(input, start);
                    try {
                        Object value = literals ? reader.readWhile(c -> c != ' ') : child.getType().parse(reader);
                        if ((reader.getCursor() == input.length() || input.charAt(reader.getCursor()) == ' ')
                                && (!literals || value.equals(child.getName()))) {
                            if (!literals) {
                                arguments.put(child.getName(), value);
                            }
                            next = child;
                            cursor = reader.getCursor();
                        }
                    } catch (CommandSyntaxException e) {
                        // not this child
                    }
                }
            }
            if (next == null) {
                return List.of();
            }
            node = next;
        }
        List<String> offered = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.getRequirement().test(source)) {
                continue;
            }
            if (child.isLiteral()) {
                offered.add(child.getName());
            } else if (child.getSuggestions() != null) {
                offered.addAll(child.getSuggestions().getSuggestions(new CommandContext<>(source, arguments),
                        new SuggestionsBuilder()).join().getList());
            } else {
                offered.add("<" + child.getName() + ">");
            }
        }
        return offered;
    }

    /** A parse that reached a command, or the error of the attempt that got furthest. */
    private record Parse<S>(Command<S> command, Map<String, Object> arguments, String error, int errorAt) {
    }

    private Parse<S> walk(CommandNode<S> node, String input, int cursor, Map<String, Object> arguments, S source) {
        if (cursor >= input.length()) {
            if (node.getCommand() != null) {
                return new Parse<>(node.getCommand(), arguments, null, cursor);
            }
            return failure("Unknown or incomplete command", input, cursor);
        }
        int start = cursor;
        if (node != root) {
            if (input.charAt(start) != ' ') {
                return failure("Expected whitespace to end one argument, but found trailing data", input, start);
            }
            start++;
        }
        Parse<S> best = null;
        // Literals first: a word that names a literal is not read as an argument.
        for (boolean literals : new boolean[] {true, false}) {
            for (CommandNode<S> child : node.getChildren()) {
                if (child.isLiteral() != literals || !child.getRequirement().test(source)) {
                    continue;
                }
                CommandReader reader = new CommandReader(input, start);
                Map<String, Object> next = arguments;
                if (literals) {
                    if (!reader.readWhile(c -> c != ' ').equals(child.getName())) {
                        continue;
                    }
                } else {
                    try {
                        Object value = child.getType().parse(reader);
                        next = new LinkedHashMap<>(arguments);
                        next.put(child.getName(), value);
                    } catch (CommandSyntaxException e) {
                        best = furthest(best, new Parse<>(null, null, e.getMessage(), reader.getCursor()));
                        continue;
                    }
                }
                Parse<S> result = walk(child, input, reader.getCursor(), next, source);
                if (result.command() != null) {
                    return result;
                }
                // Unlike Brigadier, a literal that matched but failed later still lets the
                // argument children read the same word.
                best = furthest(best, result);
            }
        }
        if (best != null) {
            return best;
        }
        if (node == root) {
            int space = input.indexOf(' ');
            return new Parse<>(null, null, "Unknown command: " + (space < 0 ? input : input.substring(0, space)), 0);
        }
        return failure("Incorrect argument for command", input, start);
    }

    private Parse<S> failure(String message, String input, int cursor) {
        return new Parse<>(null, null, CommandReader.describe(message, input, cursor), cursor);
    }

    private Parse<S> furthest(Parse<S> best, Parse<S> other) {
        return best == null || other.errorAt() > best.errorAt() ? other : best;
    }

    private static void fail(Object source, String message) {
        if (source instanceof CommandSourceStack stack) {
            stack.m_81352_(new TextComponent(message));
        } else {
            Host.say("chat", message);
        }
    }
}
