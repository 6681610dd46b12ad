// Stand-in for Brigadier (not served here): only what the torlavel mod calls.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();
}
