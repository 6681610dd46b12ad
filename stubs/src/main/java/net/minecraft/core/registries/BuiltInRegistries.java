// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/** The game's registries; vanilla entries are added by their holder classes (Blocks, Items…). */
public final class BuiltInRegistries {
    public static final MappedRegistry<Block> f_256975_ = new DefaultedMappedRegistry<>("air", Registries.f_256747_);
    public static final MappedRegistry<Item> f_257033_ = new DefaultedMappedRegistry<>("air", Registries.f_256913_);
    /**
     * Fluids, entity types and potions get plain registries here; the game's are defaulted
     * registries whose default ids are empty, pig and empty.
     */
    public static final MappedRegistry<Fluid> f_257020_ = new MappedRegistry<>(Registries.f_256808_);
    public static final MappedRegistry<MobEffect> f_256974_ = new MappedRegistry<>(Registries.f_256929_);
    public static final MappedRegistry<Attribute> f_256951_ = new MappedRegistry<>(Registries.f_256728_);
    public static final MappedRegistry<ParticleType<?>> f_257034_ = new MappedRegistry<>(Registries.f_256890_);
    public static final MappedRegistry<EntityType<?>> f_256780_ = new MappedRegistry<>(Registries.f_256939_);
    public static final MappedRegistry<BlockEntityType<?>> f_257049_ = new MappedRegistry<>(Registries.f_256922_);
    public static final MappedRegistry<MenuType<?>> f_256818_ = new MappedRegistry<>(Registries.f_256798_);
    public static final MappedRegistry<RecipeSerializer<?>> f_256769_ = new MappedRegistry<>(Registries.f_256764_);
    public static final MappedRegistry<Potion> f_256980_ = new MappedRegistry<>(key("potion"));
    public static final MappedRegistry<Enchantment> f_256876_ = new MappedRegistry<>(key("enchantment"));

    // The item and attribute registries under their plain names, as a few files call them.
    public static final MappedRegistry<Item> ITEM = f_257033_;
    public static final MappedRegistry<Attribute> ATTRIBUTE = f_256951_;

    private static final Map<ResourceKey<?>, MappedRegistry<?>> BY_KEY = new LinkedHashMap<>();

    static {
        for (MappedRegistry<?> r : List.of(f_256975_, f_257033_, f_257020_, f_256974_, f_256951_, f_257034_, f_256780_,
                f_257049_, f_256818_, f_256769_, f_256980_, f_256876_)) {
            BY_KEY.put(r.m_123023_(), r);
        }
    }

    private BuiltInRegistries() {
    }

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.m_135788_(new ResourceLocation(name));
    }

    /** The registry of a key; one the game fills from data (structures, biomes…) is made empty on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> MappedRegistry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        // The game's BuiltInRegistries has no such lookup, since data-driven registries come from
        // a world's RegistryAccess; here an unknown key gets a new empty registry that is kept and
        // returned by later calls.
        return (MappedRegistry<T>) BY_KEY.computeIfAbsent(key, k -> new MappedRegistry<>((ResourceKey<Registry<T>>) key));
    }
}
