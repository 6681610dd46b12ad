// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.event.entity;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.eventbus.api.Event;

/** Fired on the mod bus so mods can give existing entity types more attributes. */
public class EntityAttributeModificationEvent extends Event {
    public boolean has(EntityType<?> type, Attribute attribute) {
        return DefaultAttributes.of(type).containsKey(attribute);
    }

    public void add(EntityType<?> type, Attribute attribute) {
        add(type, attribute, attribute.m_22082_());
    }

    public void add(EntityType<?> type, Attribute attribute, double value) {
        Map<Attribute, Double> map = DefaultAttributes.of(type);
        map.put(attribute, value);
    }
}
