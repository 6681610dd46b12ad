// Stand-in for Brigadier (not served here): only what the torlavel mod calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The words that may complete a command line, and where they start. */
public class Suggestions {
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() {
        return list;
    }
}
