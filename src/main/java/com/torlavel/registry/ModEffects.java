/*
 * Declares the mod's status effects and one custom attribute through two deferred registers in the
 * "torlavel" namespace, then wires them to a Forge event bus. Five effects are anonymous MobEffect
 * subclasses with only a category and colour; RiftEffectType attaches a modifier for
 * HEALING_RECEIVED the first time its map is requested after that attribute exists. register must
 * receive the bus so both registers create their entries, and its listener adds HEALING_RECEIVED
 * to the entity type f_20532_.
 */
package com.torlavel.registry;

import java.util.Map;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEffects {
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "torlavel");

    /**
     * The empty anonymous body lets the protected MobEffect constructor be called from here.
     */
    public static final RegistryObject<MobEffect> DESERT_FRESHNESS = EFFECTS.register(
            "desert_freshness", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x4FC3E8) { });

    public static final RegistryObject<MobEffect> SCORCHING_SUN = EFFECTS.register(
            "scorching_sun", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xF2A33A) { });

    // Harmful effect that lowers healing received by 10% through the HEALING_RECEIVED attribute.
    public static final RegistryObject<MobEffect> RIFT_EFFECT = EFFECTS.register(
            "rift_effect", RiftEffectType::new);

    public static final RegistryObject<MobEffect> HERALD_CHARGE = EFFECTS.register(
            "herald_charge", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xE04A3A) { });

    public static final RegistryObject<MobEffect> WHETTED = EFFECTS.register(
            "whetted", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xB8BEC6) { });

    public static final RegistryObject<MobEffect> HOLY_OIL = EFFECTS.register(
            "holy_oil", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xF2D675) { });

    /**
     * Attributes live in a separate Forge registry, so they need their own register, also attached
     * in register.
     */
    public static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "torlavel");

    // Multiplier on healing received; the Rift Effect's -10% healing reduction is expressed through it.
    public static final RegistryObject<Attribute> HEALING_RECEIVED = ATTRIBUTES.register("healing_received",
            () -> new RangedAttribute("attribute.name.torlavel.healing_received", 1.0, 0.0, 1024.0)
                    .m_22084_(true));

    private static final class RiftEffectType extends MobEffect {
        /**
         * Starts false and stays false while HEALING_RECEIVED is absent, so every call retries;
         * once set, the modifier is never added again for this instance.
         */
        private boolean linked;
        RiftEffectType() {
            super(MobEffectCategory.HARMFUL, 0x8B5CF6);
        }

        // The attribute modifier is attached lazily, once the attribute registry entry exists.
        @Override
        public Map<Attribute, AttributeModifier> m_19485_() {
            if (!linked && HEALING_RECEIVED.isPresent()) {
                linked = true;
                // MULTIPLY_TOTAL multiplies by (1 + amount), so the default 1.0 becomes 1.0 × 0.9
                // = 0.9.
                m_19472_(HEALING_RECEIVED.get(), "6d1f7d52-3c1b-4e0e-9a51-2f6c0b5e7a11", -0.10,
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
            }
            // Calls made before linking return the map without the healing modifier.
            return super.m_19485_();
        }
    }

    private ModEffects() { }

    public static void register(IEventBus bus) {
        // Without these two calls neither register's entries would be created.
        EFFECTS.register(bus);
        ATTRIBUTES.register(bus);
        bus.addListener((EntityAttributeModificationEvent e) -> {
            // The has check keeps the attribute from being added twice when the type already
            // carries it.
            if (!e.has(EntityType.f_20532_, HEALING_RECEIVED.get())) {
                e.add(EntityType.f_20532_, HEALING_RECEIVED.get());
            }
        });
    }
}
