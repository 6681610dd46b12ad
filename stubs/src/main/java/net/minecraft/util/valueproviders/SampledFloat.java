// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.util.valueproviders;

/** A float drawn anew each time it is asked for. */
public interface SampledFloat {
}
