// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.TropicalFish;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public static final EntityType<Allay> f_217014_ = register("allay", Allay::new, 0.35f, 0.6f);
    public static final EntityType<ArmorStand> f_20529_ = register("armor_stand", ArmorStand::new, 0.5f, 1.975f);
    public static final EntityType<Arrow> f_20548_ = register("arrow", Arrow::new, 0.5f, 0.5f);
    public static final EntityType<Display.BlockDisplay> f_268573_ = register("block_display", Display.BlockDisplay::new, 0f, 0f);
    public static final EntityType<MinecartChest> f_20470_ = register("chest_minecart", MinecartChest::new, 0.98f, 0.7f);
    public static final EntityType<EndCrystal> f_20564_ = register("end_crystal", EndCrystal::new, 2f, 2f);
    public static final EntityType<ExperienceOrb> f_20570_ = register("experience_orb", ExperienceOrb::new, 0.5f, 0.5f);
    public static final EntityType<FallingBlockEntity> f_20450_ = register("falling_block", FallingBlockEntity::new, 0.98f, 0.98f);
    public static final EntityType<Husk> f_20458_ = register("husk", Husk::new, 0.6f, 1.95f);
    public static final EntityType<Interaction> f_271243_ = register("interaction", Interaction::new, 0f, 0f);
    public static final EntityType<IronGolem> f_20460_ = register("iron_golem", IronGolem::new, 1.4f, 2.7f);
    public static final EntityType<ItemEntity> f_20461_ = register("item", ItemEntity::new, 0.25f, 0.25f);
    public static final EntityType<Display.ItemDisplay> f_268643_ = register("item_display", Display.ItemDisplay::new, 0f, 0f);
    public static final EntityType<LightningBolt> f_20465_ = register("lightning_bolt", LightningBolt::new, 0f, 0f);
    public static final EntityType<Player> f_20532_ = register("player", null, 0.6f, 1.8f);
    public static final EntityType<ThrownPotion> f_20486_ = register("potion", ThrownPotion::new, 0.25f, 0.25f);
    public static final EntityType<Skeleton> f_20524_ = register("skeleton", Skeleton::new, 0.6f, 1.99f);
    public static final EntityType<TropicalFish> f_20489_ = register("tropical_fish", TropicalFish::new, 0.5f, 0.4f);
    public static final EntityType<Villager> f_20492_ = register("villager", Villager::new, 0.6f, 1.95f);
    public static final EntityType<WanderingTrader> f_20494_ = register("wandering_trader", WanderingTrader::new, 0.6f, 1.95f);
    public static final EntityType<WitherSkeleton> f_20497_ = register("wither_skeleton", WitherSkeleton::new, 0.7f, 2.4f);
    public static final EntityType<Zombie> f_20501_ = register("zombie", Zombie::new, 0.6f, 1.95f);

    static {
        // Not named by the mod's code, only by id in its hordes.
        register("spider", Spider::new, 1.4f, 0.9f);
        register("vindicator", Vindicator::new, 0.6f, 1.95f);
    }

    /** Makes an entity of a type in a level. */
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    public EntityType(EntityFactory<T> factory, float width, float height) {
        this(factory, MobCategory.MISC, width, height);
    }

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, float w, float h) {
        EntityType<T> type = new EntityType<>(factory, w, h);
        BuiltInRegistries.f_256780_.register(new ResourceLocation(name), type);
        return type;
    }

    /** The type registered under an id such as "minecraft:zombie". */
    public static Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key != null && BuiltInRegistries.f_256780_.m_7804_(key)
                ? Optional.of(BuiltInRegistries.f_256780_.m_7745_(key)) : Optional.empty();
    }

    /** A new entity of this type, or null for a type that cannot be summoned. */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    /** The type's translated name ("entity.minecraft.zombie"). */
    public Component m_20676_() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return Component.m_237115_(id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_());
    }

    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return ForgeRegistries.ENTITY_TYPES.tags().getTag(tag).contains(this);
    }

    /** The box an entity of this type would take at a place. */
    public AABB m_20585_(double x, double y, double z) {
        double w = width / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + height, z + w);
    }

    /**
     * Makes an entity of this type at a block, facing a random way; a mob sets itself up for the
     * spawn. The entity is added to the level, or null when none could be made or added.
     */
    public T m_262496_(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T e = m_20615_(level);
        if (e == null) return null;
        // Minecraft wraps this random yaw into the range -180 to 180 degrees, but this stub leaves
        // it anywhere from 0 to 360.
        e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360f, 0f);
        if (e instanceof Mob mob) {
            mob.m_5616_(mob.m_146908_());
            mob.m_5618_(mob.m_146908_());
            ForgeEventFactory.onFinalizeSpawn(mob, level, level.m_6436_(pos), reason, null, null);
        }
        // Minecraft adds the entity together with its passengers and returns it even when the
        // level refuses it, but this stub returns null in that case.
        return level.m_7967_(e) ? e : null;
    }

    public float m_20678_() {
        return width;
    }

    public float m_20679_() {
        return height;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_256780_.m_7981_(this));
    }

    /** How a mod describes a new entity type before registering it. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6f;
        private float height = 1.8f;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, width, height);
        }
    }
}
