// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Particles showing an item; written as the item's id. */
public class ItemParticleOption implements ParticleOptions {
    static final Deserializer<ItemParticleOption> DESERIALIZER = new Deserializer<>() {
        @Override
        public ItemParticleOption m_5739_(ParticleType<ItemParticleOption> type, StringReader reader)
                throws CommandSyntaxException {
            reader.skipWhitespace();
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            return of(type, reader.getString().substring(start, reader.getCursor()));
        }

        @Override
        public ItemParticleOption m_6507_(ParticleType<ItemParticleOption> type, FriendlyByteBuf buf) {
            return of(type, buf.m_130277_());
        }
    };

    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
        this.type = type;
        this.stack = stack.m_41777_();
    }

    private static ItemParticleOption of(ParticleType<ItemParticleOption> type, String id) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(id));
        // An unknown id throws IllegalArgumentException here, where Minecraft's item parser
        // reports a CommandSyntaxException.
        if (item == null) throw new IllegalArgumentException("Unknown item " + id);
        return new ItemParticleOption(type, new ItemStack(item));
    }

    static Codec<ItemParticleOption> codec(ParticleType<ItemParticleOption> type) {
        return new Codec<>() {
            @Override
            public Object encode(ItemParticleOption v) {
                return v.itemId();
            }

            @Override
            public ItemParticleOption decode(Object data) {
                return of(type, String.valueOf(data));
            }
        };
    }

    private String itemId() {
        return String.valueOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
    }

    @Override
    public ParticleType<ItemParticleOption> m_6012_() {
        return type;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        // Writes only the item's id, where Minecraft writes the whole stack, so count and tag are
        // lost on a round trip.
        buf.m_130070_(itemId());
    }

    @Override
    public String m_5942_() {
        return BuiltInRegistries.f_257034_.m_7981_(type) + " " + itemId();
    }
}
