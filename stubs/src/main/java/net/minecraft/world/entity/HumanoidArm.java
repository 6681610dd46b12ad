// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity;

public enum HumanoidArm { LEFT, RIGHT }
