// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;

/** Where a brain wants to walk, how fast, and how close is enough. */
public record WalkTarget(BlockPos pos, float speedModifier, int closeEnough) {
}
