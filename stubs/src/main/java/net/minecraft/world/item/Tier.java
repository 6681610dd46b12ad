// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.item;

/** What a tool is made of: durability, speed, damage bonus, mining level. */
public interface Tier {
    int m_6609_();

    float m_6631_();

    int m_6604_();
}
