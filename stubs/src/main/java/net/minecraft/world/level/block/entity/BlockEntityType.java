// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.block.entity;

/** A kind of block entity (filled in when a part of the mod that has one comes into the build). */
public class BlockEntityType<T> {
}
