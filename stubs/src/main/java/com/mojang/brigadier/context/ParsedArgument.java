// Stand-in for Brigadier (not served here): only what the torlavel mod calls.
package com.mojang.brigadier.context;

/** A value read for a named argument, and where it stood in the line. */
public record ParsedArgument<S, T>(int start, int end, T result) {
    public T getResult() {
        return result;
    }
}
