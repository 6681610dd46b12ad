// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.forgespi.language;

/** What a mod says about itself in META-INF/mods.toml. */
public interface IModInfo {
    String getDisplayName();
}
