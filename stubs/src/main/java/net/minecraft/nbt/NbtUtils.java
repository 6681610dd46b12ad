// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.nbt;

import java.util.Optional;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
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

    /** Reads what m_129202_ wrote; an unknown block gives air, unknown properties or values are skipped. */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        Optional<Holder.Reference<Block>> block = id == null ? Optional.empty()
                : blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id));
        if (block.isEmpty()) return Blocks.f_50016_.m_49966_();
        BlockState state = block.get().m_203334_().m_49966_();
        CompoundTag props = tag.m_128469_("Properties");
        StateDefinition<Block, BlockState> def = block.get().m_203334_().m_49965_();
        for (String key : props.m_128431_()) {
            Property<?> p = def.m_61081_(key);
            if (p != null) state = with(state, p, props.m_128461_(key));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> p, String value) {
        for (T v : p.m_6908_()) {
            if (p.m_6940_(v).equals(value)) return state.m_61124_(p, v);
        }
        return state;
    }

    /** A player profile as {Name, Id}. */
    public static CompoundTag m_129230_(CompoundTag tag, GameProfile profile) {
        // Writes only Name and Id, unlike the game, which also writes the profile's properties,
        // such as skin textures, under Properties.
        if (profile.getName() != null && !profile.getName().isEmpty()) tag.m_128359_("Name", profile.getName());
        if (profile.getId() != null) tag.m_128362_("Id", profile.getId());
        return tag;
    }
}
