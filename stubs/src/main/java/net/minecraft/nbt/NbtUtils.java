// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.nbt;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** A block state as {Name: id, Properties: {name: value}}. */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())));
        CompoundTag props = new CompoundTag();
        for (Property<?> p : state.m_60734_().m_49965_().m_61092_()) props.m_128359_(p.m_61708_(), name(state, p));
        if (!props.m_128456_()) tag.m_128365_("Properties", props);
        return tag;
    }

    private static <T extends Comparable<T>> String name(BlockState state, Property<T> p) {
        return p.m_6940_(state.m_61143_(p));
    }
}
