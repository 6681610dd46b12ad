// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.damagesource;

/** A kind of damage, by the id its death messages use. */
public record DamageType(String msgId) {
}
