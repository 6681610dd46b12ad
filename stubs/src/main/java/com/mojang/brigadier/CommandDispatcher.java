// Stand-in for Brigadier (not served here): only what the torlavel mod calls.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** A tree of commands: parses a typed line against it, runs the command reached, and suggests completions. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // The node returned is looked up again under the built node's name in the root, whereas
        // Brigadier returns the node just built.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw CommandSyntaxException.error(parse.getContext().getNodes().isEmpty()
                    ? "Unknown command" : "Incorrect argument for command", reader);
        }
        // Only the last matched node's command runs, and its return value is the result: no
        // redirect or fork is followed here, unlike Brigadier.
        Command<S> command = parse.getContext().getCommand();
        if (command == null) throw CommandSyntaxException.error("Unknown command", reader);
        return command.run(parse.getContext());
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), source, new LinkedHashMap<>(), new ArrayList<>(), new ArrayList<>());
    }

    /** The children worth trying at the reader: the literal named by the next word, else the arguments. */
    private Collection<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        String word = space < 0 ? rest : rest.substring(0, space);
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode<S>) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S>)) arguments.add(child);
        }
        return arguments;
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, S source,
                                       Map<String, ParsedArgument<S, ?>> args, List<CommandNode<S>> path, List<Integer> starts) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : relevant(node, original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original.getString());
            reader.setCursor(original.getCursor());
            Map<String, ParsedArgument<S, ?>> childArgs = new LinkedHashMap<>(args);
            try {
                child.parse(reader, childArgs);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.error("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            List<CommandNode<S>> childPath = new ArrayList<>(path);
            childPath.add(child);
            List<Integer> childStarts = new ArrayList<>(starts);
            childStarts.add(original.getCursor());
            ParseResults<S> candidate;
            if (reader.canRead(2)) {
                reader.skip();
                candidate = parseNodes(child, reader, source, childArgs, childPath, childStarts);
            } else {
                candidate = new ParseResults<>(context(source, reader, childArgs, childPath), childStarts, reader, Map.of());
            }
            if (best == null || better(candidate, best)) best = candidate;
        }
        if (best != null) return best;
        return new ParseResults<>(context(source, original, args, path), starts, original, errors);
    }

    /**
     * When both readers are finished or both still have input, this stub prefers the result whose
     * cursor went further, whereas Brigadier prefers the result with no errors and otherwise keeps
     * the first.
     */
    private boolean better(ParseResults<S> a, ParseResults<S> b) {
        if (!a.getReader().canRead() && b.getReader().canRead()) return true;
        if (a.getReader().canRead() && !b.getReader().canRead()) return false;
        return a.getReader().getCursor() > b.getReader().getCursor();
    }

    private CommandContext<S> context(S source, StringReader reader, Map<String, ParsedArgument<S, ?>> args,
                                      List<CommandNode<S>> path) {
        Command<S> command = path.isEmpty() ? null : path.get(path.size() - 1).getCommand();
        return new CommandContext<>(source, reader.getString(), args, command, path);
    }

    /** Completions for the word being typed at the end of the parsed line. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        List<CommandNode<S>> nodes = parse.getContext().getNodes();
        int start = parse.getReader().getCursor();
        CommandNode<S> parent;
        if (start < input.length() && input.charAt(start) == ' ') {
            start++;
            parent = nodes.isEmpty() ? root : nodes.get(nodes.size() - 1);
        } else if (start == input.length() && !nodes.isEmpty()) {
            // The last word is complete but not followed by a space: offer its alternatives.
            start = parse.getStarts().get(nodes.size() - 1);
            parent = nodes.size() > 1 ? nodes.get(nodes.size() - 2) : root;
        } else {
            parent = nodes.isEmpty() ? root : nodes.get(nodes.size() - 1);
        }
        S source = parse.getContext().getSource();
        List<String> out = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) continue;
            try {
                // join() waits for each provider in turn before the next is asked, unlike
                // Brigadier, which combines the futures and returns without waiting.
                Suggestions s = child.listSuggestions(parse.getContext(), new SuggestionsBuilder(input, start)).join();
                for (String text : s.getList()) {
                    if (!out.contains(text)) out.add(text);
                }
            } catch (CommandSyntaxException ignored) {
                // A provider that cannot suggest here offers nothing.
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(start, out));
    }
}
