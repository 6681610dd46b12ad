// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    /** The tag type of byte arrays in the NBT format. */
    static final byte TYPE = 7;
    private final byte[] value;

    public ByteArrayTag(byte[] value) {
        this.value = value;
    }

    byte[] bytes() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TYPE;
    }

    @Override
    public Tag m_6426_() {
        return new ByteArrayTag(value.clone());
    }

    @Override
    public String m_7916_() {
        return Arrays.toString(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag t && Arrays.equals(t.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
