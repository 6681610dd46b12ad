// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A vanilla packet, handled by a listener of type T. Here packets are plain values, not encoded. */
public interface Packet<T extends PacketListener> {
}
