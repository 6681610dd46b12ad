// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health = 20f;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        DefaultAttributes.of(type).forEach((a, base) -> attributes.put(a, new AttributeInstance(a, base)));
    }

    /** The entity's instance of an attribute, or null when its type does not have it. */
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    public boolean m_21023_(MobEffect effect) {
        return effects.containsKey(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return effects.get(effect);
    }

    public Collection<MobEffectInstance> m_21220_() {
        return effects.values();
    }

    /** Adds (or replaces) an effect; its attribute modifiers apply while it lasts. */
    public boolean m_7292_(MobEffectInstance instance) {
        m_21195_(instance.m_19544_());
        effects.put(instance.m_19544_(), instance);
        instance.m_19544_().m_19485_().forEach((attribute, modifier) -> {
            AttributeInstance a = m_21051_(attribute);
            if (a != null) {
                a.m_22125_(new AttributeModifier(modifier.m_22209_(), modifier.m_22214_(),
                        modifier.m_22218_() * (instance.m_19564_() + 1), modifier.m_22217_()));
            }
        });
        return true;
    }

    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance removed = effects.remove(effect);
        if (removed == null) return false;
        effect.m_19485_().forEach((attribute, modifier) -> {
            AttributeInstance a = m_21051_(attribute);
            if (a != null) a.m_22120_(modifier.m_22209_());
        });
        return true;
    }

    /** Effects run down by one tick; those that run out are removed. */
    @Override
    public void tick() {
        super.tick();
        for (MobEffectInstance e : List.copyOf(effects.values())) {
            if (!e.tickDown()) m_21195_(e.m_19544_());
        }
    }

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float value) {
        health = Math.max(0f, value);
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0f;
    }
}
