// Stand-in for Brigadier (not served here): only what the torlavel mod calls.
package com.mojang.brigadier;

import java.util.List;
import java.util.Map;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/** How far a line was read: the nodes matched (and where each began), and the errors met past them. */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final List<Integer> starts;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(CommandContext<S> context, List<Integer> starts, StringReader reader,
                        Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context;
        this.starts = List.copyOf(starts);
        this.reader = reader;
        this.exceptions = Map.copyOf(exceptions);
    }

    public CommandContext<S> getContext() {
        return context;
    }

    public List<Integer> getStarts() {
        return starts;
    }

    public StringReader getReader() {
        return reader;
    }

    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}
