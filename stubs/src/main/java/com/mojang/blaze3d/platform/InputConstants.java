// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package com.mojang.blaze3d.platform;

import java.util.Objects;

import net.minecraft.network.chat.Component;

/** Input keys: a type (keyboard, scan code, mouse) and a code. */
public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        /** The key of this type with that code. */
        public Key m_84895_(int code) {
            return new Key(this, code);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        /** The key's label: the character for a letter or digit key, else its code. */
        public Component m_84875_() {
            boolean printable = type == Type.KEYSYM && (value >= '0' && value <= '9' || value >= 'A' && value <= 'Z');
            return Component.m_237113_(printable ? String.valueOf((char) value) : type + " " + value);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }
    }
}
