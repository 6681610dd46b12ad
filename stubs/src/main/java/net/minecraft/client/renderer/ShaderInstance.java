// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.renderer;

/** A loaded shader program (none is loaded here). */
public class ShaderInstance {
    private ShaderInstance() {
    }
}
