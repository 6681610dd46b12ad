// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.network;

/** A network connection to a client or server; nothing travels over one here. */
public class Connection {
}
