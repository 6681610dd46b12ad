/*
 * Collects the mod's block entity types in one deferred register keyed by the mod id, ten entries
 * in all, each a supplier that pairs a block entity constructor with the ModBlocks entries allowed
 * to carry it. The suppliers run only when the register fires on the mod event bus, and they call
 * get on ModBlocks entries, which works because Forge registers blocks before block entity types.
 * Three types are shared by several blocks: one by both mini-shrine variants, one by the six craft
 * utility blocks, and one by the three kingdom defense blocks.
 */
package com.torlavel.registry;

import com.torlavel.TorlaVelMod;
import com.torlavel.altar.AltarBlockEntity;
import com.torlavel.craft.CraftUtilityBlockEntity;
import com.torlavel.fusion.FusionAstrolabeBlockEntity;
import com.torlavel.horde.conquest.ConquestLauncherBlockEntity;
import com.torlavel.horde.conquest.StandardBannerBlockEntity;
import com.torlavel.horde.kingdom.DefenseBlockEntity;
import com.torlavel.horde.roulette.RouletteChestBlockEntity;
import com.torlavel.shrine.MiniShrineBlockEntity;
import com.torlavel.shrine.SeraphShrineBlockEntity;
import com.torlavel.warforge.WarForgeBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Types de blocs-entités du mod, chacun avec les blocs qui le portent. */
public final class ModBlockEntities {

    /**
     * None of the entries declared below exists in the game until this register is attached to the
     * mod event bus, and reading an entry with get before it has fired fails.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, TorlaVelMod.MODID);

    /**
     * A block entity of a given type is only valid on the blocks listed in its builder, so a block
     * left out of a list gets no valid entity of that type.
     */
    public static final RegistryObject<BlockEntityType<AltarBlockEntity>> ALTAR = BLOCK_ENTITIES.register("altar",
            () -> BlockEntityType.Builder.m_155273_(AltarBlockEntity::new,
                    ModBlocks.ALTAR_RUNIC.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<RouletteChestBlockEntity>> ROULETTE_CHEST = BLOCK_ENTITIES.register("roulette_chest",
            () -> BlockEntityType.Builder.m_155273_(RouletteChestBlockEntity::new,
                    ModBlocks.ROULETTE_CHEST.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<SeraphShrineBlockEntity>> SERAPH_SHRINE = BLOCK_ENTITIES.register("seraph_shrine",
            () -> BlockEntityType.Builder.m_155273_(SeraphShrineBlockEntity::new,
                    ModBlocks.SERAPH_SHRINE.get()).m_58966_(null));

    /**
     * One type covers both mini-shrine blocks, so the entity cannot tell the two apart by its
     * type; the id "mini_shrine" names neither block.
     */
    public static final RegistryObject<BlockEntityType<MiniShrineBlockEntity>> MINI_SHRINE = BLOCK_ENTITIES.register("mini_shrine",
            () -> BlockEntityType.Builder.m_155273_(MiniShrineBlockEntity::new,
                    ModBlocks.MINI_SHRINE_GRACE.get(), ModBlocks.MINI_SHRINE_TAINT.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<ConquestLauncherBlockEntity>> CONQUEST_LAUNCHER = BLOCK_ENTITIES.register("conquest_launcher",
            () -> BlockEntityType.Builder.m_155273_(ConquestLauncherBlockEntity::new,
                    ModBlocks.CONQUEST_LAUNCHER.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<StandardBannerBlockEntity>> STANDARD_BANNER = BLOCK_ENTITIES.register("standard_banner",
            () -> BlockEntityType.Builder.m_155273_(StandardBannerBlockEntity::new,
                    ModBlocks.STANDARD_BANNER.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<WarForgeBlockEntity>> WAR_FORGE = BLOCK_ENTITIES.register("war_forge",
            () -> BlockEntityType.Builder.m_155273_(WarForgeBlockEntity::new,
                    ModBlocks.WAR_FORGE.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<FusionAstrolabeBlockEntity>> FUSION_ASTROLABE = BLOCK_ENTITIES.register("fusion_astrolabe",
            () -> BlockEntityType.Builder.m_155273_(FusionAstrolabeBlockEntity::new,
                    ModBlocks.FUSION_ASTROLABE.get()).m_58966_(null));

    /** Les six blocs utilitaires d'artisanat (l'obélisque n'en porte qu'un, sur sa moitié basse). */
    public static final RegistryObject<BlockEntityType<CraftUtilityBlockEntity>> CRAFT_UTILITY = BLOCK_ENTITIES.register("craft_utility",
            () -> BlockEntityType.Builder.m_155273_(CraftUtilityBlockEntity::new,
                    ModBlocks.GRACE_LANTERN.get(), ModBlocks.HOLY_FOUNTAIN.get(), ModBlocks.VOTIVE_CANDLE.get(),
                    ModBlocks.BAIT_TOTEM.get(), ModBlocks.PROFANE_OBELISK.get(), ModBlocks.BLOOD_ALTAR.get()).m_58966_(null));

    /** Collecteur, caserne et tour du royaume. */
    public static final RegistryObject<BlockEntityType<DefenseBlockEntity>> KINGDOM_DEFENSE = BLOCK_ENTITIES.register("kingdom_defense",
            () -> BlockEntityType.Builder.m_155273_(DefenseBlockEntity::new,
                    ModBlocks.KINGDOM_COLLECTOR.get(), ModBlocks.KINGDOM_BARRACKS.get(),
                    ModBlocks.KINGDOM_TOWER.get()).m_58966_(null));

    /**
     * The class only holds static registry entries, so it is never instantiated.
     */
    private ModBlockEntities() {}
}
