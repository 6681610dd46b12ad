// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.network;

/** The side that handles a kind of packets. */
public interface PacketListener {
}
