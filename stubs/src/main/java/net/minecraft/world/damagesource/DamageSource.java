// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** One hit: its type, the entity that dealt it directly (arrow, mob) and the one behind it (shooter). */
public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 position;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.position = position;
    }

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(ResourceKey<DamageType> type) {
        this(type, null, null, null);
    }

    /** The entity behind the hit (the shooter of an arrow, the attacker). */
    public Entity m_7639_() {
        return causingEntity;
    }

    /** The entity that touched the victim (the arrow itself, or the attacker). */
    public Entity m_7640_() {
        return directEntity;
    }

    /** Where the hit came from: the given position, else the direct entity's, else null. */
    public Vec3 m_7270_() {
        if (position != null) return position;
        return directEntity != null ? directEntity.m_20182_() : null;
    }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type == key;
    }

    public boolean m_269533_(TagKey<DamageType> tag) {
        return DamageTypes.inTag(type, tag);
    }

    public Holder<DamageType> m_269150_() {
        return new Holder.Reference<>(DamageTypes.REGISTRY, type, DamageTypes.value(type));
    }


    @Override
    public String toString() {
        return "DamageSource (" + type.m_135782_() + ")";
    }
}
