// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.core.particles;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.joml.Vector3f;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;

import net.minecraft.network.FriendlyByteBuf;

/** Coloured dust: an RGB colour (0..1 each) and a size. */
public class DustParticleOptions implements ParticleOptions {
    static final Codec<DustParticleOptions> CODEC = new Codec<>() {
        @Override
        public Object encode(DustParticleOptions v) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("color", java.util.List.of(v.color.x, v.color.y, v.color.z));
            m.put("scale", v.scale);
            return m;
        }

        @Override
        public DustParticleOptions decode(Object data) {
            Map<?, ?> m = (Map<?, ?>) data;
            return new DustParticleOptions(vector(m.get("color")), ((Number) m.get("scale")).floatValue());
        }
    };
    static final Deserializer<DustParticleOptions> DESERIALIZER = new Deserializer<>() {
        @Override
        public DustParticleOptions m_5739_(ParticleType<DustParticleOptions> type, StringReader reader)
                throws CommandSyntaxException {
            Vector3f c = readVector(reader);
            reader.skipWhitespace();
            return new DustParticleOptions(c, reader.readFloat());
        }

        @Override
        public DustParticleOptions m_6507_(ParticleType<DustParticleOptions> type, FriendlyByteBuf buf) {
            return new DustParticleOptions(new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()), buf.readFloat());
        }
    };

    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        this.scale = Math.max(0.01F, Math.min(4.0F, scale));
    }

    static Vector3f vector(Object list) {
        java.util.List<?> l = (java.util.List<?>) list;
        return new Vector3f(((Number) l.get(0)).floatValue(), ((Number) l.get(1)).floatValue(), ((Number) l.get(2)).floatValue());
    }

    static Vector3f readVector(StringReader reader) throws CommandSyntaxException {
        // Skips any run of whitespace before each number, including none, where Minecraft expects
        // exactly one space and fails otherwise.
        reader.skipWhitespace();
        float r = reader.readFloat();
        reader.skipWhitespace();
        float g = reader.readFloat();
        reader.skipWhitespace();
        return new Vector3f(r, g, reader.readFloat());
    }

    public Vector3f m_252837_() {
        return color;
    }

    public float m_175813_() {
        return scale;
    }

    @Override
    public ParticleType<?> m_6012_() {
        return ParticleTypes.DUST;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        buf.writeFloat(color.x);
        buf.writeFloat(color.y);
        buf.writeFloat(color.z);
        buf.writeFloat(scale);
    }

    @Override
    public String m_5942_() {
        return String.format(Locale.ROOT, "minecraft:dust %.2f %.2f %.2f %.2f", color.x, color.y, color.z, scale);
    }
}
