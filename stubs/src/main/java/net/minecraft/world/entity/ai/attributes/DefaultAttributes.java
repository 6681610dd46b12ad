// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

/** The attributes (and base values) each living entity type starts with. */
public final class DefaultAttributes {
    private static final Map<EntityType<?>, Map<Attribute, Double>> SUPPLIERS = new HashMap<>();

    private DefaultAttributes() {
    }

    public static Map<Attribute, Double> of(EntityType<?> type) {
        return SUPPLIERS.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }
}
