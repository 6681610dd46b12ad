// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Particles showing a block (its state); written as the block's id, read back as its default state. */
public class BlockParticleOption implements ParticleOptions {
    static final Deserializer<BlockParticleOption> DESERIALIZER = new Deserializer<>() {
        @Override
        public BlockParticleOption m_5739_(ParticleType<BlockParticleOption> type, StringReader reader)
                throws CommandSyntaxException {
            reader.skipWhitespace();
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            return of(type, reader.getString().substring(start, reader.getCursor()));
        }

        @Override
        public BlockParticleOption m_6507_(ParticleType<BlockParticleOption> type, FriendlyByteBuf buf) {
            // Reads a string id, where Minecraft reads the state's numeric id from its block-state
            // registry.
            return of(type, buf.m_130277_());
        }
    };

    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    private static BlockParticleOption of(ParticleType<BlockParticleOption> type, String id) {
        Block b = BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.m_135820_(id));
        // An unknown id throws IllegalArgumentException here, where Minecraft's command parser
        // reports a CommandSyntaxException.
        if (b == null) throw new IllegalArgumentException("Unknown block " + id);
        return new BlockParticleOption(type, b.m_49966_());
    }

    static Codec<BlockParticleOption> codec(ParticleType<BlockParticleOption> type) {
        return new Codec<>() {
            @Override
            public Object encode(BlockParticleOption v) {
                return v.blockId();
            }

            @Override
            public BlockParticleOption decode(Object data) {
                return of(type, String.valueOf(data));
            }
        };
    }

    private String blockId() {
        return String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()));
    }

    @Override
    public ParticleType<BlockParticleOption> m_6012_() {
        return type;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        buf.m_130070_(blockId());
    }

    @Override
    public String m_5942_() {
        // Gives the bare id, where Minecraft also writes the state's properties in brackets.
        return BuiltInRegistries.f_257034_.m_7981_(type) + " " + blockId();
    }
}
