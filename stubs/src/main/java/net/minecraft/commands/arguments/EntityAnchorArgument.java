// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.commands.arguments;

public final class EntityAnchorArgument {
    private EntityAnchorArgument() {
    }

    /** The point of an entity something looks from or at: its feet or its eyes. */
    public enum Anchor { FEET, EYES }
}
