/*
 * Fills the block deferred register with the mod's blocks, each entry a supplier that builds its
 * properties from a fresh props() or unbreakable() object, so settings chained for one block never
 * reach another. Two helpers cover families that differ only by kind: utility takes its registry
 * id from the kind and derives hardness and light from it, while defense takes an explicit id and
 * fixed strength values. Static initialisers run in source order, so the CraftDecor.init call at
 * the end runs during class loading, after every field above it. ModItems and ModBlockEntities
 * read these entries only inside their own suppliers.
 */
package com.torlavel.registry;

import com.torlavel.TorlaVelMod;
import com.torlavel.altar.AltarBlock;
import com.torlavel.altar.MonolithPartBlock;
import com.torlavel.arena.ReliquarySealBlock;
import com.torlavel.craft.CraftDecor;
import com.torlavel.craft.CraftUtilityBlock;
import com.torlavel.craft.GraceFeastBlock;
import com.torlavel.fusion.FusionAstrolabeBlock;
import com.torlavel.horde.conquest.ConquestLauncherBlock;
import com.torlavel.horde.conquest.StandardBannerBlock;
import com.torlavel.horde.kingdom.DefenseBlock;
import com.torlavel.horde.kingdom.GatePartBlock;
import com.torlavel.horde.rift.AltarCrystalBlock;
import com.torlavel.horde.rift.RiftPortalBlock;
import com.torlavel.horde.roulette.RouletteChestBlock;
import com.torlavel.shrine.MiniShrineBlock;
import com.torlavel.shrine.SeraphShrineBlock;
import com.torlavel.shrine.ShrineColliderBlock;
import com.torlavel.warforge.WarForgeBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GlowLichenBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Blocs du mod. */
public final class ModBlocks {

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, TorlaVelMod.MODID);

    /**
     * Returns a new properties object on every call; the chained setters change and return that
     * same object, so sharing one instance would mix settings between blocks.
     */
    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.m_284310_();
    }

    /** Incassable à la main comme aux explosions. */
    private static BlockBehaviour.Properties unbreakable() {
        // This is still a fresh props() object, so callers such as the reliquary seal and the rift
        // portal can chain further settings onto it.
        return props().m_60913_(-1f, 3600000f).m_60993_();
    }

    // ---- Autel / monolithe ----
    public static final RegistryObject<AltarBlock> ALTAR_RUNIC = BLOCKS.register("altar_runic",
            () -> new AltarBlock(props().m_60913_(5f, 1200f).m_60955_().m_60953_(s -> 7)));
    /** Parties du monolithe : le bloc d'autel en est la base, elles se cassent avec lui. */
    public static final RegistryObject<MonolithPartBlock> MONOLITH_PART = BLOCKS.register("monolith_part",
            () -> new MonolithPartBlock(props().m_60913_(5f, 1200f).m_60955_().m_60993_().m_60953_(s -> 7)));

    // ---- Arènes ----
    public static final RegistryObject<ReliquarySealBlock> RELIQUARY_SEAL = BLOCKS.register("reliquary_seal",
            () -> new ReliquarySealBlock(unbreakable().m_60955_().m_60953_(s -> 6)));

    // ---- Faille ----
    public static final RegistryObject<AltarCrystalBlock> ALTAR_CRYSTAL = BLOCKS.register("altar_crystal",
            () -> new AltarCrystalBlock(props().m_60913_(3f, 1200f).m_60955_()
                    .m_60953_(s -> s.m_61143_(AltarCrystalBlock.LIT) ? 12 : 3)));
    public static final RegistryObject<RiftPortalBlock> RIFT_PORTAL = BLOCKS.register("rift_portal",
            () -> new RiftPortalBlock(unbreakable().m_60910_().m_60953_(s -> 11)));
    /**
     * Both veins register the vanilla GlowLichenBlock class itself with identical properties, so
     * the two differ only by registry id; the fields are typed as its parent, MultifaceBlock.
     */
    public static final RegistryObject<MultifaceBlock> RIFT_VEIN_TEAL = BLOCKS.register("rift_vein_teal",
            () -> new GlowLichenBlock(props().m_60910_().m_60978_(0.2f).m_60953_(s -> 7)));
    public static final RegistryObject<MultifaceBlock> RIFT_VEIN_VIOLET = BLOCKS.register("rift_vein_violet",
            () -> new GlowLichenBlock(props().m_60910_().m_60978_(0.2f).m_60953_(s -> 7)));

    // ---- Coffres roulette ----
    public static final RegistryObject<RouletteChestBlock> ROULETTE_CHEST = BLOCKS.register("roulette_chest",
            () -> new RouletteChestBlock(props().m_60913_(2.5f, 1200f).m_60955_()));

    // ---- Sanctuaires ----
    public static final RegistryObject<SeraphShrineBlock> SERAPH_SHRINE = BLOCKS.register("seraph_shrine",
            () -> new SeraphShrineBlock(props().m_60913_(5f, 1200f).m_60955_().m_60953_(s -> 8)));
    /** Le camp du mini-sanctuaire vient de l'entrée qui l'a créé (grâce ou souillure). */
    public static final RegistryObject<MiniShrineBlock> MINI_SHRINE_GRACE = BLOCKS.register("mini_shrine_grace",
            () -> new MiniShrineBlock(props().m_60913_(3f, 1200f).m_60955_().m_60953_(s -> 6)));
    /**
     * This is built exactly like the grace variant, so nothing in the properties marks its side;
     * only the registry entry it was created from does.
     */
    public static final RegistryObject<MiniShrineBlock> MINI_SHRINE_TAINT = BLOCKS.register("mini_shrine_taint",
            () -> new MiniShrineBlock(props().m_60913_(3f, 1200f).m_60955_().m_60953_(s -> 6)));
    /** Volume invisible autour du sanctuaire : relaie les clics, ne donne rien. */
    public static final RegistryObject<ShrineColliderBlock> SHRINE_COLLIDER = BLOCKS.register("shrine_collider",
            () -> new ShrineColliderBlock(props().m_60913_(5f, 1200f).m_60955_().m_60993_()));

    // ---- Conquête ----
    public static final RegistryObject<ConquestLauncherBlock> CONQUEST_LAUNCHER = BLOCKS.register("conquest_launcher",
            () -> new ConquestLauncherBlock(props().m_60913_(5f, 1200f).m_60955_().m_60953_(s -> 7)));
    public static final RegistryObject<StandardBannerBlock> STANDARD_BANNER = BLOCKS.register("standard_banner",
            () -> new StandardBannerBlock(props().m_60978_(1f).m_60955_()));

    // ---- Forge de guerre / astrolabe ----
    public static final RegistryObject<WarForgeBlock> WAR_FORGE = BLOCKS.register("war_forge",
            () -> new WarForgeBlock(props().m_60913_(3.5f, 6f).m_60999_().m_60955_()));
    public static final RegistryObject<FusionAstrolabeBlock> FUSION_ASTROLABE = BLOCKS.register("fusion_astrolabe",
            () -> new FusionAstrolabeBlock(props().m_60913_(3f, 6f).m_60955_().m_60953_(s -> 9)));

    // ---- Artisanat ----
    public static final RegistryObject<CraftUtilityBlock> GRACE_LANTERN = utility(CraftUtilityBlock.Kind.LANTERN, 15);
    public static final RegistryObject<CraftUtilityBlock> HOLY_FOUNTAIN = utility(CraftUtilityBlock.Kind.FOUNTAIN, 10);
    /**
     * The lantern's 15 is returned for every state, while the candle's -1 selects the per-state
     * rule in utility: lit with 3 candles gives 3 * 3 = 9, and unlit gives 0 whatever the count.
     */
    public static final RegistryObject<CraftUtilityBlock> VOTIVE_CANDLE = utility(CraftUtilityBlock.Kind.CANDLE, -1);
    public static final RegistryObject<CraftUtilityBlock> BAIT_TOTEM = utility(CraftUtilityBlock.Kind.BAIT, 4);
    /**
     * The obelisk also gets the highest hardness argument of the family, 3, against 0.1 for the
     * candle and 1.5 for the others.
     */
    public static final RegistryObject<CraftUtilityBlock> PROFANE_OBELISK = utility(CraftUtilityBlock.Kind.OBELISK, 6);
    public static final RegistryObject<CraftUtilityBlock> BLOOD_ALTAR = utility(CraftUtilityBlock.Kind.ALTAR, 5);
    public static final RegistryObject<GraceFeastBlock> GRACE_FEAST = BLOCKS.register("grace_feast",
            () -> new GraceFeastBlock(props().m_60978_(0.5f).m_60955_()));

    // ---- Royaume ----
    public static final RegistryObject<DefenseBlock> KINGDOM_COLLECTOR = defense("kingdom_collector", DefenseBlock.Kind.COLLECTOR);
    /**
     * All three defense blocks share one strength pair (3, 12) and differ only by id and by the
     * kind that DefenseBlock receives.
     */
    public static final RegistryObject<DefenseBlock> KINGDOM_BARRACKS = defense("kingdom_barracks", DefenseBlock.Kind.BARRACKS);
    public static final RegistryObject<DefenseBlock> KINGDOM_TOWER = defense("kingdom_tower", DefenseBlock.Kind.TOWER);
    /**
     * This uses the same strength pair as the defense blocks but is built directly, since
     * GatePartBlock is constructed with properties alone.
     */
    public static final RegistryObject<GatePartBlock> KINGDOM_GATE = BLOCKS.register("kingdom_gate",
            () -> new GatePartBlock(props().m_60913_(3f, 12f).m_60955_()));

    static {
        // Blocs décoratifs (marbre béni, pierre souillée) : ils s'inscrivent en chargeant leur classe.
        CraftDecor.init();
    }

    /**
     * Holds only static entries and helpers, so it is never instantiated.
     */
    private ModBlocks() {}

    /** Bloc utilitaire d'artisanat, sous l'id de son genre ; light = -1 : bougie, 3 par bougie allumée. */
    private static RegistryObject<CraftUtilityBlock> utility(CraftUtilityBlock.Kind kind, int light) {
        // The id comes from kind.id, so each kind can be registered once; a second call with the
        // same kind would reuse the id, which the register refuses. Hardness and the light rule
        // are fixed when the supplier runs, and the lambda captures light, so a value of zero or
        // more is returned unchanged for every state.
        return BLOCKS.register(kind.id, () -> new CraftUtilityBlock(props()
                .m_60978_(kind == CraftUtilityBlock.Kind.CANDLE ? 0.1f : kind == CraftUtilityBlock.Kind.OBELISK ? 3f : 1.5f)
                .m_60955_()
                .m_60953_(light >= 0 ? s -> light
                        : s -> s.m_61143_(CraftUtilityBlock.LIT) ? 3 * s.m_61143_(CraftUtilityBlock.CANDLES) : 0),
                kind));
    }

    /**
     * The id is given separately from the kind, so only the callers above keep the registry id and
     * the DefenseBlock kind in step.
     */
    private static RegistryObject<DefenseBlock> defense(String id, DefenseBlock.Kind kind) {
        return BLOCKS.register(id, () -> new DefenseBlock(props().m_60913_(3f, 12f).m_60955_(), kind));
    }
}
