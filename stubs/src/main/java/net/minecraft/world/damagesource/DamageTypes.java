// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/** The ids of the game's damage types, their values, and which tags hold them (the game's data). */
public final class DamageTypes {
    static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("damage_type"));
    private static final Map<ResourceKey<DamageType>, DamageType> VALUES = new HashMap<>();

    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire", "inFire");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire", "onFire");
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt", "lightningBolt");
    public static final ResourceKey<DamageType> f_268612_ = key("in_wall", "inWall");
    public static final ResourceKey<DamageType> f_268671_ = key("fall", "fall");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world", "outOfWorld");
    public static final ResourceKey<DamageType> GENERIC = key("generic", "generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill", "genericKill");
    public static final ResourceKey<DamageType> f_268515_ = key("magic", "magic");
    public static final ResourceKey<DamageType> f_268530_ = key("indirect_magic", "indirectMagic");
    public static final ResourceKey<DamageType> f_268450_ = key("sonic_boom", "sonic_boom");
    public static final ResourceKey<DamageType> WITHER = key("wither", "wither");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack", "mob");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack", "player");
    public static final ResourceKey<DamageType> ARROW = key("arrow", "arrow");
    public static final ResourceKey<DamageType> f_268440_ = key("thorns", "thorns");

    private static Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> tags;

    private DamageTypes() {
    }

    /**
     * The game defines each type's value in its data; this stub instead pairs each key with its
     * message id in a static map as the key is made.
     */
    private static ResourceKey<DamageType> key(String name, String msgId) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(REGISTRY, new ResourceLocation(name));
        VALUES.put(key, new DamageType(msgId));
        return key;
    }

    static DamageType value(ResourceKey<DamageType> key) {
        return VALUES.get(key);
    }

    /** Whether a damage type is in a tag. */
    static synchronized boolean inTag(ResourceKey<DamageType> key, TagKey<DamageType> tag) {
        // The game reads tag members from data; this stub fixes them in this map, and a tag
        // missing from it holds no type.
        if (tags == null) {
            tags = Map.of(
                    DamageTypeTags.f_268738_, Set.of(FELL_OUT_OF_WORLD, GENERIC_KILL),
                    DamageTypeTags.f_268745_, Set.of(IN_FIRE, ON_FIRE),
                    DamageTypeTags.f_268524_, Set.of(ARROW),
                    DamageTypeTags.f_268731_, Set.of(f_268515_, f_268530_, f_268450_, f_268440_),
                    DamageTypeTags.f_268415_, Set.of(),
                    DamageTypeTags.f_268419_, Set.of());
        }
        return tags.getOrDefault(tag, Set.of()).contains(key);
    }
}
