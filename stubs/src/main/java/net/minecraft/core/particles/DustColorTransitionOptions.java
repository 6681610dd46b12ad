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

/** Dust that fades from one RGB colour to another, with a size. */
public class DustColorTransitionOptions implements ParticleOptions {
    static final Codec<DustColorTransitionOptions> CODEC = new Codec<>() {
        @Override
        public Object encode(DustColorTransitionOptions v) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("fromColor", java.util.List.of(v.from.x, v.from.y, v.from.z));
            m.put("toColor", java.util.List.of(v.to.x, v.to.y, v.to.z));
            m.put("scale", v.scale);
            return m;
        }

        @Override
        public DustColorTransitionOptions decode(Object data) {
            Map<?, ?> m = (Map<?, ?>) data;
            return new DustColorTransitionOptions(DustParticleOptions.vector(m.get("fromColor")),
                    DustParticleOptions.vector(m.get("toColor")), ((Number) m.get("scale")).floatValue());
        }
    };
    static final Deserializer<DustColorTransitionOptions> DESERIALIZER = new Deserializer<>() {
        @Override
        public DustColorTransitionOptions m_5739_(ParticleType<DustColorTransitionOptions> type, StringReader reader)
                throws CommandSyntaxException {
            Vector3f from = DustParticleOptions.readVector(reader);
            // Accepts any run of whitespace before the size, including none, where Minecraft
            // expects exactly one space.
            reader.skipWhitespace();
            float scale = reader.readFloat();
            return new DustColorTransitionOptions(from, DustParticleOptions.readVector(reader), scale);
        }

        @Override
        public DustColorTransitionOptions m_6507_(ParticleType<DustColorTransitionOptions> type, FriendlyByteBuf buf) {
            Vector3f from = new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat());
            float scale = buf.readFloat();
            return new DustColorTransitionOptions(from, new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()), scale);
        }
    };

    private final Vector3f from;
    private final Vector3f to;
    private final float scale;

    public DustColorTransitionOptions(Vector3f from, Vector3f to, float scale) {
        this.from = new Vector3f(from);
        this.to = new Vector3f(to);
        this.scale = Math.max(0.01F, Math.min(4.0F, scale));
    }

    public Vector3f m_252988_() {
        return from;
    }

    public float m_175813_() {
        return scale;
    }

    @Override
    public ParticleType<?> m_6012_() {
        return ParticleTypes.DUST_COLOR_TRANSITION;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        buf.writeFloat(from.x);
        buf.writeFloat(from.y);
        buf.writeFloat(from.z);
        buf.writeFloat(scale);
        buf.writeFloat(to.x);
        buf.writeFloat(to.y);
        buf.writeFloat(to.z);
    }

    @Override
    public String m_5942_() {
        return String.format(Locale.ROOT, "minecraft:dust_color_transition %.2f %.2f %.2f %.2f %.2f %.2f %.2f",
                from.x, from.y, from.z, scale, to.x, to.y, to.z);
    }
}
