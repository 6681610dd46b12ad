// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

/** Reflection by SRG name; here the classes already carry their SRG names, so no remapping. */
public final class ObfuscationReflectionHelper {

    private ObfuscationReflectionHelper() {
    }

    /** The field declared by the class under that name, made accessible. */
    public static Field findField(Class<?> clazz, String fieldName) {
        try {
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new UnableToFindFieldException(e);
        }
    }

    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception cause) {
            super(cause);
        }
    }
}
