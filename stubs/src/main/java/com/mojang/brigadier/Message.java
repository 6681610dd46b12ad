// Stand-in for Brigadier (not served here): only what the torlavel mod calls.
package com.mojang.brigadier;

/** Text that a command error carries. */
public interface Message {
    String getString();
}
