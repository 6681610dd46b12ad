// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
    }

    public MobEffectCategory m_19483_() {
        return category;
    }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation op) {
        modifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), toString(), amount, op));
        return this;
    }

    public Map<Attribute, AttributeModifier> m_19485_() {
        return modifiers;
    }

    /** What the effect does to an entity on the ticks {@link #m_6584_} picks. */
    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    /** Whether this tick of the effect (with that many ticks left) should act. */
    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }

    /** An effect that acts once, when applied (healing, harming), rather than over time. */
    public boolean m_8093_() {
        return false;
    }

    /** Acts once on a target, as a splash or a lingering cloud does (scaled by distance for instant ones). */
    public void m_19461_(Entity source, Entity indirectSource, LivingEntity target, int amplifier, double distanceScale) {
        m_6742_(target, amplifier);
    }

    /** The translated name, by the effect's registry id ("effect.minecraft.speed"). */
    public Component m_19482_() {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(this);
        return Component.m_237115_(id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_());
    }
}
