/*
 * Carries one monolith particle's movement style and RGB tint, and converts it to and from the
 * forms the game needs: a codec for data, a string reader for commands, a byte-buffer reader and
 * writer for the network, and a string form. The network writer and reader must handle the style
 * integer and the three floats in the same order.
 */
package com.torlavel.altar;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.torlavel.registry.ModParticles;

import java.util.Locale;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Options d'une particule de monolithe : le style de mouvement et la teinte (composantes 0..1)
 * propres à chaque éclat.
 */
public record MonolithMoteOptions(int style, float r, float g, float b) implements ParticleOptions {

    /**
     * All four fields are required by name; a map missing any of them fails to decode.
     */
    public static final Codec<MonolithMoteOptions> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("style").forGetter(MonolithMoteOptions::style),
            Codec.FLOAT.fieldOf("r").forGetter(MonolithMoteOptions::r),
            Codec.FLOAT.fieldOf("g").forGetter(MonolithMoteOptions::g),
            Codec.FLOAT.fieldOf("b").forGetter(MonolithMoteOptions::b)
    ).apply(i, MonolithMoteOptions::new));

    /** Lecture depuis une commande ({@code style r g b}) ou depuis le réseau. */
    public static final ParticleOptions.Deserializer<MonolithMoteOptions> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override
        public MonolithMoteOptions m_5739_(ParticleType<MonolithMoteOptions> type, StringReader reader)
                throws CommandSyntaxException {
            // Each value may be preceded by spaces, so "2 1.0 0.5 0.2" parses; a missing or
            // non-numeric value throws.
            reader.skipWhitespace();
            int style = reader.readInt();
            reader.skipWhitespace();
            float r = reader.readFloat();
            reader.skipWhitespace();
            float g = reader.readFloat();
            reader.skipWhitespace();
            float b = reader.readFloat();
            return new MonolithMoteOptions(style, r, g, b);
        }

        @Override
        public MonolithMoteOptions m_6507_(ParticleType<MonolithMoteOptions> type, FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so style, r, g, b are read in the order
            // m_7711_ writes them.
            return new MonolithMoteOptions(buf.m_130242_(), buf.readFloat(), buf.readFloat(), buf.readFloat());
        }
    };

    @Override
    public ParticleType<MonolithMoteOptions> m_6012_() {
        return ModParticles.MONOLITH_MOTE.get();
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        buf.m_130130_(style);
        buf.writeFloat(r);
        buf.writeFloat(g);
        buf.writeFloat(b);
    }

    @Override
    public String m_5942_() {
        // Two decimals with Locale.ROOT keep a dot separator: style 2, tint 1, 0.5, 0.25 gives
        // "<id> 2 1.00 0.50 0.25".
        return String.format(Locale.ROOT, "%s %d %.2f %.2f %.2f", ModParticles.MONOLITH_MOTE.getId(), style, r, g, b);
    }
}
