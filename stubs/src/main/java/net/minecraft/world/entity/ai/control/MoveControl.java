// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Drives a mob's walking; nothing moves here. */
public class MoveControl {
    public MoveControl(Mob mob) {
    }
}
