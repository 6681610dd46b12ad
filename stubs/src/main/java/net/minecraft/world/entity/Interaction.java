// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** An invisible box that players can click and hit; its size and response come from its data. */
public class Interaction extends Entity {
    private float width = 1f;
    private float height = 1f;
    private boolean response;

    public Interaction(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public float m_20205_() {
        return width;
    }

    @Override
    public float m_20206_() {
        return height;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("width", width);
        tag.m_128350_("height", height);
        tag.m_128379_("response", response);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("width")) width = tag.m_128457_("width");
        if (tag.m_128441_("height")) height = tag.m_128457_("height");
        response = tag.m_128471_("response");
        m_20011_(m_142242_());
    }
}
