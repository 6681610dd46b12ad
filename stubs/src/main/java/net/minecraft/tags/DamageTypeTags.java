// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/** Damage type tags the mod names; named here by their field (their members come from data). */
public final class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("damage_type"));
    public static final TagKey<DamageType> f_268738_ = tag("f_268738_");
    public static final TagKey<DamageType> f_268524_ = tag("f_268524_");
    public static final TagKey<DamageType> f_268415_ = tag("f_268415_");
    public static final TagKey<DamageType> f_268745_ = tag("f_268745_");
    public static final TagKey<DamageType> f_268731_ = tag("f_268731_");
    public static final TagKey<DamageType> f_268419_ = tag("f_268419_");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> tag(String name) {
        return TagKey.m_203882_(REGISTRY, new ResourceLocation(name));
    }
}
