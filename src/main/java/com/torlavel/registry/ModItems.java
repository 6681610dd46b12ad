/*
 * Registers every item of the mod in one deferred register, mostly through small helpers that fix
 * the constructor for a family. simple makes plain items with a rarity, relic makes set relics
 * whose translation keys come from the id, voidItem, conquest and consumable make items told apart
 * by a kind, and block makes the items that place a ModBlocks block. Items that take properties
 * start from a fresh props() object each time. Block items read their block only inside the
 * supplier, which Forge runs after blocks are registered, so this class can load before the blocks
 * exist in the registry.
 */
package com.torlavel.registry;

import com.torlavel.TorlaVelMod;
import com.torlavel.carnet.CarnetItem;
import com.torlavel.client.roulette.RouletteChestBewlr;
import com.torlavel.craft.CraftFoodItem;
import com.torlavel.craft.CraftGearItems;
import com.torlavel.fusion.FusedRelic;
import com.torlavel.horde.conquest.AcidGrenadeItem;
import com.torlavel.horde.conquest.ConquestConsumableItem;
import com.torlavel.horde.conquest.ConquestItem;
import com.torlavel.horde.conquest.CrusaderStandardItem;
import com.torlavel.horde.conquest.ExplosiveArrowItem;
import com.torlavel.horde.conquest.HeraldHornItem;
import com.torlavel.horde.conquest.NemesisItem;
import com.torlavel.horde.kingdom.AlchemyFlaskItem;
import com.torlavel.horde.rift.SiegeEngineItem;
import com.torlavel.horde.roulette.KeyPouch;
import com.torlavel.horde.roulette.RouletteKeyItem;
import com.torlavel.item.BandageItem;
import com.torlavel.item.DesertUtilityItem;
import com.torlavel.item.FallenSeraphArmorItem;
import com.torlavel.item.RelicCacheItem;
import com.torlavel.item.RelicItem;
import com.torlavel.item.RiftArmorItem;
import com.torlavel.item.RiftLegendaryItem;
import com.torlavel.item.RiftRelicItem;
import com.torlavel.item.RiftShardItem;
import com.torlavel.item.SeraphArmorItem;
import com.torlavel.item.VoidMerchantItem;
import com.torlavel.vestige.VestigeCompassItem;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Objets du mod (et objets des blocs qu'un joueur pose). */
public final class ModItems {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, TorlaVelMod.MODID);

    /**
     * Returns a fresh properties object for every item; setters chained on it change it in place,
     * so one shared instance would carry one item's rarity or settings over to the next.
     */
    private static Item.Properties props() {
        return new Item.Properties();
    }

    /**
     * Builds a plain Item whose only setting is the rarity, with no other behaviour attached.
     */
    private static RegistryObject<Item> simple(String id, Rarity rarity) {
        return ITEMS.register(id, () -> new Item(props().m_41497_(rarity)));
    }

    // ================================================================ Sanctuaires (grâce / souillure)
    public static final RegistryObject<Item> GRACE_SHARD = simple("grace_shard", Rarity.COMMON);
    /**
     * Grace and taint follow the same ladder, with the shard common, the fragment uncommon and the
     * heart rare, so the two sides stay symmetric.
     */
    public static final RegistryObject<Item> GRACE_FRAGMENT = simple("grace_fragment", Rarity.UNCOMMON);
    public static final RegistryObject<Item> GRACE_HEART = simple("grace_heart", Rarity.RARE);
    public static final RegistryObject<Item> TAINT_SHARD = simple("taint_shard", Rarity.COMMON);
    public static final RegistryObject<Item> TAINT_FRAGMENT = simple("taint_fragment", Rarity.UNCOMMON);
    public static final RegistryObject<Item> TAINT_HEART = simple("taint_heart", Rarity.RARE);

    // ================================================================ Artisanat
    public static final RegistryObject<Item> GRACE_TOTEM = ITEMS.register("grace_totem",
            () -> new CraftGearItems.CraftTotem("grace_totem", props().m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> TAINT_TOTEM = ITEMS.register("taint_totem",
            () -> new CraftGearItems.CraftTotem("taint_totem", props().m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> DAWN_BLADE = ITEMS.register("dawn_blade",
            () -> new CraftGearItems.DawnBlade(props().m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> TAINT_SCYTHE = ITEMS.register("taint_scythe",
            () -> new CraftGearItems.TaintScythe(props().m_41497_(Rarity.EPIC)));
    /**
     * The arrows share MarkedArrow and are told apart only by the "blessed" or "tainted" string;
     * unlike the blades, they set no rarity.
     */
    public static final RegistryObject<Item> BLESSED_ARROW = ITEMS.register("blessed_arrow",
            () -> new CraftGearItems.MarkedArrow("blessed", props()));
    public static final RegistryObject<Item> TAINTED_ARROW = ITEMS.register("tainted_arrow",
            () -> new CraftGearItems.MarkedArrow("tainted", props()));
    /**
     * The bread passes its id again as a string, as the totems do.
     */
    public static final RegistryObject<Item> BLESSED_BREAD = ITEMS.register("blessed_bread",
            () -> new CraftFoodItem("blessed_bread", false, props()));

    // ================================================================ Coffres roulette, clés
    /** L'id "roulette_key" est lu tel quel par KeyPouch.isKey. */
    public static final RegistryObject<Item> ROULETTE_KEY = ITEMS.register("roulette_key",
            () -> new RouletteKeyItem(props()));
    public static final RegistryObject<Item> KEY_POUCH = ITEMS.register("key_pouch",
            () -> new KeyPouch(props().m_41487_(1)));

    // ================================================================ Vestiges, carnet, soins
    public static final RegistryObject<Item> VESTIGE_COMPASS = ITEMS.register("vestige_compass",
            () -> new VestigeCompassItem(props().m_41487_(1)));
    public static final RegistryObject<Item> SURVIVOR_NOTEBOOK = ITEMS.register("survivor_notebook",
            () -> new CarnetItem(props().m_41487_(1)));
    public static final RegistryObject<Item> BANDAGE = ITEMS.register("bandage",
            () -> new BandageItem(props()));

    // ================================================================ Grand Désert
    public static final RegistryObject<Item> DESERT_GOURDE = ITEMS.register("desert_gourde",
            () -> new DesertUtilityItem(DesertUtilityItem.Kind.GOURDE, props()));
    public static final RegistryObject<Item> DESERT_FIOLE = ITEMS.register("desert_fiole",
            () -> new DesertUtilityItem(DesertUtilityItem.Kind.FIOLE, props()));
    public static final RegistryObject<Item> DESERT_TABLETTE = ITEMS.register("desert_tablette",
            () -> new DesertUtilityItem(DesertUtilityItem.Kind.TABLETTE, props()));

    // ================================================================ Royaume
    public static final RegistryObject<Item> ALCHEMY_FLASK = ITEMS.register("alchemy_flask",
            () -> new AlchemyFlaskItem(props()));

    // ================================================================ Reliques
    /** Reliquaire scellé : la cache de reliques. */
    public static final RegistryObject<Item> RELIQUAIRE_SCELLE = ITEMS.register("reliquaire_scelle",
            () -> new RelicCacheItem(props()));
    // Faille (épiques) ; les ids sont ceux que lisent RiftRelics.effects et RelicSets.
    public static final RegistryObject<Item> DE_FAILLE = ITEMS.register("de_faille",
            () -> new RiftRelicItem("de_faille", "charm"));
    public static final RegistryObject<Item> SCEAU_TITAN = ITEMS.register("sceau_titan",
            () -> new RiftRelicItem("sceau_titan", "ring"));
    public static final RegistryObject<Item> TROPHEE_TITAN = ITEMS.register("trophee_titan",
            () -> new RiftRelicItem("trophee_titan", "necklace"));
    public static final RegistryObject<Item> COEUR_TITAN = ITEMS.register("coeur_titan",
            () -> new RiftRelicItem("coeur_titan", "belt"));
    // Faille (légendaires, issues des fusions de RelicFusions).
    public static final RegistryObject<Item> DESTIN_FAILLE = ITEMS.register("destin_faille",
            () -> new RiftLegendaryItem("charm", "relic.destin_faille.quote", "relic.destin_faille.effect"));
    public static final RegistryObject<Item> COURONNE_TITAN = ITEMS.register("couronne_titan",
            () -> new RiftLegendaryItem("head", "relic.couronne_titan.quote", "relic.couronne_titan.effect"));
    // Sables, Givre, Arcanes (les ids des familles de RelicSets).
    public static final RegistryObject<Item> SCARABEE_DORE = relic("scarabee_dore", "Relique des Sables", "charm");
    public static final RegistryObject<Item> OEIL_DJINN = relic("oeil_djinn", "Relique des Sables", "necklace");
    public static final RegistryObject<Item> SABLIER_ANCIEN = relic("sablier_ancien", "Relique des Sables", "belt");
    public static final RegistryObject<Item> COEUR_GIVRE = relic("coeur_givre", "Relique du Givre", "necklace");
    public static final RegistryObject<Item> CROC_GLACIAIRE = relic("croc_glaciaire", "Relique du Givre", "ring");
    public static final RegistryObject<Item> FLOCON_ETERNEL = relic("flocon_eternel", "Relique du Givre", "charm");
    public static final RegistryObject<Item> ORBE_ARCANIQUE = relic("orbe_arcanique", "Relique des Arcanes", "charm");
    public static final RegistryObject<Item> GRIMOIRE_SCELLE = relic("grimoire_scelle", "Relique des Arcanes", "belt");
    public static final RegistryObject<Item> PRISME_ASTRAL = relic("prisme_astral", "Relique des Arcanes", "ring");

    public static final RegistryObject<Item> RIFT_SHARD = ITEMS.register("rift_shard",
            () -> new RiftShardItem(props()));
    /** Poussière de faille : répare l'armure de la Faille, se vend au marchand du vide. */
    public static final RegistryObject<Item> POUSSIERE_FAILLE = simple("poussiere_faille", Rarity.UNCOMMON);
    public static final RegistryObject<Item> FUSED_RELIC = ITEMS.register("fused_relic",
            () -> new FusedRelic(props().m_41487_(1)));
    public static final RegistryObject<Item> FUSION_CATALYST = simple("fusion_catalyst", Rarity.RARE);

    // ================================================================ Armures
    public static final RegistryObject<Item> SERAPH_HELMET = ITEMS.register("seraph_helmet",
            () -> new SeraphArmorItem(ArmorItem.Type.HELMET, props()));
    public static final RegistryObject<Item> SERAPH_CHESTPLATE = ITEMS.register("seraph_chestplate",
            () -> new SeraphArmorItem(ArmorItem.Type.CHESTPLATE, props()));
    public static final RegistryObject<Item> SERAPH_LEGGINGS = ITEMS.register("seraph_leggings",
            () -> new SeraphArmorItem(ArmorItem.Type.LEGGINGS, props()));
    public static final RegistryObject<Item> SERAPH_BOOTS = ITEMS.register("seraph_boots",
            () -> new SeraphArmorItem(ArmorItem.Type.BOOTS, props()));
    public static final RegistryObject<Item> FALLEN_SERAPH_HELMET = ITEMS.register("fallen_seraph_helmet",
            () -> new FallenSeraphArmorItem(ArmorItem.Type.HELMET, props()));
    public static final RegistryObject<Item> FALLEN_SERAPH_CHESTPLATE = ITEMS.register("fallen_seraph_chestplate",
            () -> new FallenSeraphArmorItem(ArmorItem.Type.CHESTPLATE, props()));
    public static final RegistryObject<Item> FALLEN_SERAPH_LEGGINGS = ITEMS.register("fallen_seraph_leggings",
            () -> new FallenSeraphArmorItem(ArmorItem.Type.LEGGINGS, props()));
    public static final RegistryObject<Item> FALLEN_SERAPH_BOOTS = ITEMS.register("fallen_seraph_boots",
            () -> new FallenSeraphArmorItem(ArmorItem.Type.BOOTS, props()));
    public static final RegistryObject<Item> RIFT_HELMET = ITEMS.register("rift_helmet",
            () -> new RiftArmorItem(ArmorItem.Type.HELMET, props()));
    /** "torlavel:rift_chestplate" : la pièce que les crafts d'amélioration visent. */
    public static final RegistryObject<Item> RIFT_CHESTPLATE = ITEMS.register("rift_chestplate",
            () -> new RiftArmorItem(ArmorItem.Type.CHESTPLATE, props()));
    public static final RegistryObject<Item> RIFT_LEGGINGS = ITEMS.register("rift_leggings",
            () -> new RiftArmorItem(ArmorItem.Type.LEGGINGS, props()));
    public static final RegistryObject<Item> RIFT_BOOTS = ITEMS.register("rift_boots",
            () -> new RiftArmorItem(ArmorItem.Type.BOOTS, props()));

    // ================================================================ Marchand du vide
    public static final RegistryObject<Item> FIOLE_NEANT = voidItem("fiole_neant", VoidMerchantItem.Kind.FIOLE);
    public static final RegistryObject<Item> ELIXIR_RESISTANCE = voidItem("elixir_resistance", VoidMerchantItem.Kind.RESISTANCE);
    public static final RegistryObject<Item> ELIXIR_FORCE = voidItem("elixir_force", VoidMerchantItem.Kind.FORCE);
    public static final RegistryObject<Item> PIERRE_RAPPEL = voidItem("pierre_rappel", VoidMerchantItem.Kind.RAPPEL);
    public static final RegistryObject<Item> KIT_PONT = voidItem("kit_pont", VoidMerchantItem.Kind.KIT_PONT);
    public static final RegistryObject<Item> KIT_ENGIN = voidItem("kit_engin", VoidMerchantItem.Kind.KIT_ENGIN);
    public static final RegistryObject<Item> LANTERNE_VIGIE = voidItem("lanterne_vigie", VoidMerchantItem.Kind.VIGIE);
    public static final RegistryObject<Item> RELANCE_BENEDICTION = voidItem("relance_benediction", VoidMerchantItem.Kind.RELANCE);

    // ================================================================ Engins de siège
    public static final RegistryObject<Item> CATAPULT = ITEMS.register("catapult",
            () -> new SiegeEngineItem(props().m_41487_(1), false));
    public static final RegistryObject<Item> BALLISTA = ITEMS.register("ballista",
            () -> new SiegeEngineItem(props().m_41487_(1), true));

    // ================================================================ Conquête
    public static final RegistryObject<Item> CONQUEST_SEAL = conquest("conquest_seal", ConquestItem.Kind.SEAL);
    public static final RegistryObject<Item> CONQUEST_ANKH = conquest("conquest_ankh", ConquestItem.Kind.ANKH);
    public static final RegistryObject<Item> CONQUEST_VIAL = conquest("conquest_vial", ConquestItem.Kind.VIAL);
    public static final RegistryObject<Item> CONQUEST_RALLY_BANNER = conquest("conquest_rally_banner", ConquestItem.Kind.RALLY);
    public static final RegistryObject<Item> CONQUEST_BREACH_CHARGE = conquest("conquest_breach_charge", ConquestItem.Kind.BREACH);
    public static final RegistryObject<Item> CONQUEST_GUARDIAN_KEY = conquest("conquest_guardian_key", ConquestItem.Kind.KEY);
    // Consommables (id = genre en minuscules, comme leurs clés "conquest.item.<genre>").
    public static final RegistryObject<Item> WHETSTONE = consumable(ConquestConsumableItem.Kind.WHETSTONE);
    public static final RegistryObject<Item> MANA_CRYSTAL = consumable(ConquestConsumableItem.Kind.MANA_CRYSTAL);
    public static final RegistryObject<Item> RUNIC_INK = consumable(ConquestConsumableItem.Kind.RUNIC_INK);
    public static final RegistryObject<Item> SMOKE_BOMB = consumable(ConquestConsumableItem.Kind.SMOKE_BOMB);
    public static final RegistryObject<Item> TRANSFUSION = consumable(ConquestConsumableItem.Kind.TRANSFUSION);
    public static final RegistryObject<Item> REPAIR_KIT = consumable(ConquestConsumableItem.Kind.REPAIR_KIT);
    public static final RegistryObject<Item> HOLY_OIL = consumable(ConquestConsumableItem.Kind.HOLY_OIL);
    public static final RegistryObject<Item> WAR_SCORE = consumable(ConquestConsumableItem.Kind.WAR_SCORE);
    public static final RegistryObject<Item> LOOT_COMPASS = consumable(ConquestConsumableItem.Kind.LOOT_COMPASS);
    public static final RegistryObject<Item> LOCKPICK = consumable(ConquestConsumableItem.Kind.LOCKPICK);
    /**
     * The horn, grenade and arrow pass a no-argument constructor as the supplier, so props() is
     * not used for them here.
     */
    public static final RegistryObject<Item> HERALD_HORN = ITEMS.register("herald_horn", HeraldHornItem::new);
    public static final RegistryObject<Item> CRUSADER_STANDARD = ITEMS.register("crusader_standard",
            () -> new CrusaderStandardItem(props().m_41487_(1)));
    public static final RegistryObject<Item> ACID_GRENADE = ITEMS.register("acid_grenade", AcidGrenadeItem::new);
    public static final RegistryObject<Item> EXPLOSIVE_ARROW = ITEMS.register("explosive_arrow", ExplosiveArrowItem::new);
    /**
     * Trophy and scrap share NemesisItem and are told apart only by kind.
     */
    public static final RegistryObject<Item> NEMESIS_TROPHY = ITEMS.register("nemesis_trophy",
            () -> new NemesisItem(NemesisItem.Kind.TROPHY));
    public static final RegistryObject<Item> NEMESIS_SCRAP = ITEMS.register("nemesis_scrap",
            () -> new NemesisItem(NemesisItem.Kind.SCRAP));

    // ================================================================ Objets des blocs
    public static final RegistryObject<Item> ALTAR_RUNIC_ITEM = block("altar_runic", ModBlocks.ALTAR_RUNIC);
    public static final RegistryObject<Item> RELIQUARY_SEAL_ITEM = block("reliquary_seal", ModBlocks.RELIQUARY_SEAL);
    /** En inventaire, le coffre se dessine en 3D avec le style que porte l'objet. */
    public static final RegistryObject<Item> ROULETTE_CHEST_ITEM = ITEMS.register("roulette_chest",
            () -> new BlockItem(ModBlocks.ROULETTE_CHEST.get(), props()) {
                @Override
                public void initializeClient(Consumer<IClientItemExtensions> consumer) {
                    // The extension overrides only the renderer, so every other client behaviour
                    // keeps its default.
                    consumer.accept(new IClientItemExtensions() {
                        @Override
                        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                            // The renderer is looked up on each call rather than stored, and the
                            // reference sits inside a method body, so that client class is loaded
                            // only when a client asks for the renderer.
                            return RouletteChestBewlr.get();
                        }
                    });
                }
            });
    public static final RegistryObject<Item> SERAPH_SHRINE_ITEM = block("seraph_shrine", ModBlocks.SERAPH_SHRINE);
    public static final RegistryObject<Item> MINI_SHRINE_GRACE_ITEM = block("mini_shrine_grace", ModBlocks.MINI_SHRINE_GRACE);
    public static final RegistryObject<Item> MINI_SHRINE_TAINT_ITEM = block("mini_shrine_taint", ModBlocks.MINI_SHRINE_TAINT);
    public static final RegistryObject<Item> CONQUEST_LAUNCHER_ITEM = block("conquest_launcher", ModBlocks.CONQUEST_LAUNCHER);
    public static final RegistryObject<Item> WAR_FORGE_ITEM = block("war_forge", ModBlocks.WAR_FORGE);
    public static final RegistryObject<Item> FUSION_ASTROLABE_ITEM = block("fusion_astrolabe", ModBlocks.FUSION_ASTROLABE);
    public static final RegistryObject<Item> GRACE_LANTERN_ITEM = block("grace_lantern", ModBlocks.GRACE_LANTERN);
    public static final RegistryObject<Item> HOLY_FOUNTAIN_ITEM = block("holy_fountain", ModBlocks.HOLY_FOUNTAIN);
    public static final RegistryObject<Item> VOTIVE_CANDLE_ITEM = block("votive_candle", ModBlocks.VOTIVE_CANDLE);
    public static final RegistryObject<Item> BAIT_TOTEM_ITEM = block("bait_totem", ModBlocks.BAIT_TOTEM);
    public static final RegistryObject<Item> PROFANE_OBELISK_ITEM = block("profane_obelisk", ModBlocks.PROFANE_OBELISK);
    public static final RegistryObject<Item> BLOOD_ALTAR_ITEM = block("blood_altar", ModBlocks.BLOOD_ALTAR);
    public static final RegistryObject<Item> GRACE_FEAST_ITEM = block("grace_feast", ModBlocks.GRACE_FEAST);
    public static final RegistryObject<Item> KINGDOM_COLLECTOR_ITEM = block("kingdom_collector", ModBlocks.KINGDOM_COLLECTOR);
    public static final RegistryObject<Item> KINGDOM_BARRACKS_ITEM = block("kingdom_barracks", ModBlocks.KINGDOM_BARRACKS);
    public static final RegistryObject<Item> KINGDOM_TOWER_ITEM = block("kingdom_tower", ModBlocks.KINGDOM_TOWER);
    public static final RegistryObject<Item> KINGDOM_GATE_ITEM = block("kingdom_gate", ModBlocks.KINGDOM_GATE);

    /**
     * Holds only static entries and helpers, so it is never instantiated.
     */
    private ModItems() {}

    /**
     * Every relic made here is RARE, and the family and slot strings are passed through unchanged.
     */
    private static RegistryObject<Item> relic(String id, String family, String slot) {
        return ITEMS.register(id, () -> new RelicItem(Rarity.RARE, family, slot,
                "relic." + id + ".quote", "relic." + id + ".effect"));
    }

    /**
     * VoidMerchantItem is built with the kind alone, without props().
     */
    private static RegistryObject<Item> voidItem(String id, VoidMerchantItem.Kind kind) {
        return ITEMS.register(id, () -> new VoidMerchantItem(kind));
    }

    private static RegistryObject<Item> conquest(String id, ConquestItem.Kind kind) {
        return ITEMS.register(id, () -> new ConquestItem(kind));
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the machine's locale; under a Turkish default,
     * for instance, "I" would not lower to "i", and the ids would change.
     */
    private static RegistryObject<Item> consumable(ConquestConsumableItem.Kind kind) {
        return ITEMS.register(kind.name().toLowerCase(java.util.Locale.ROOT), () -> new ConquestConsumableItem(kind));
    }

    /** Objet d'un bloc, sous le même id ; le bloc n'est lu qu'à l'enregistrement. */
    private static RegistryObject<Item> block(String id, Supplier<? extends Block> block) {
        // get is called only inside the supplier because at field initialisation the block is not
        // registered yet and get would fail; the id is passed separately, so nothing here ties it
        // to the block's own id.
        return ITEMS.register(id, () -> new BlockItem(block.get(), props()));
    }
}
