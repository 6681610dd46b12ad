// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** A display entity: its look (transformation, brightness, shown block or item) is kept as data. */
public abstract class Display extends Entity {
    private static final String[] KEYS = {"transformation", "brightness", "interpolation_duration",
            "start_interpolation", "block_state", "item", "item_display"};
    private final CompoundTag look = new CompoundTag();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128391_(look);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        for (String k : KEYS) {
            if (tag.m_128441_(k)) look.m_128365_(k, tag.m_128423_(k).m_6426_());
        }
    }

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }

    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }
}
